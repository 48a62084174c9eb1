/*
 * Eventual-consistency step that reads the "param" map from its CommonParam and runs supplement
 * handling for its "invaccid". It returns null when the error list is empty, and otherwise throws
 * one KDBizException joining every error, each followed by a newline.
 */
package kd.scmc.sbs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.scmc.sbs.business.sn.biz.SerialNumberSupOperator;

public class SerialNumberSupECService extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object commonParam, Object lastReturn) throws Exception {
        Map<String, Object> param = (Map<String, Object>) ((CommonParam)commonParam).get("param");
        List<String> errors = SerialNumberSupOperator.handleSuppleByEcService((Long)param.get("invaccid"));
        if (errors.isEmpty()) {
            return null;
        } else {
            StringBuilder message = new StringBuilder();
            for (String error : errors) {
                message.append(error).append("\n");
            }
            throw new KDBizException(message.toString());
        }
    }
}
