/*
 * Eventual-consistency step that takes the "operators" list that handleSNOperateByKDTX puts in its
 * CommonParam and calls updateBillSnRelStatus on each operator in list order, then returns null.
 */
package kd.scmc.sbs.mservice;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.scmc.sbs.business.sn.biz.SerialNumberOperator;

public class UpdateSnRelationService extends BaseECService {
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        List<SerialNumberOperator> operators = (List<SerialNumberOperator>) ((CommonParam)param).get("operators");
        for (SerialNumberOperator operator : operators) {
            operator.updateBillSnRelStatus();
        }
        return null;
    }
}
