package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the platform's eventual-consistency service: one step of a global session, run by
 * the stand-in session (ECGlobalSession) with the registered parameter and the previous step's
 * return value. A thrown exception fails the step.
 */
public class EventualConsistencyService {

    public EventualConsistencyService() {
    }

    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return null;
    }
}
