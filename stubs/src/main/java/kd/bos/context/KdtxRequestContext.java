package kd.bos.context;

import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * Stand-in for the platform's distributed-transaction request context: the transaction id (xid)
 * of the eventual-consistency session open on this thread, or null.
 */
public class KdtxRequestContext {

    private final String xid;

    private KdtxRequestContext(String xid) {
        this.xid = xid;
    }

    public static KdtxRequestContext get() {
        ECSession session = (ECSession)DtxContext.getDtxSession();
        return new KdtxRequestContext(session == null ? null : session.getXid());
    }

    public String getXid() {
        return xid;
    }
}
