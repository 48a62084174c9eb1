package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * Stand-in for the platform's base eventual-consistency service: execute runs the subclass's
 * doExecute.
 */
public class BaseECService extends EventualConsistencyService {

    public BaseECService() {
    }

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        return null;
    }
}
