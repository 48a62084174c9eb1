package kd.bos.kdtx.sdk.context;

/**
 * Stand-in for the platform's distributed-transaction context: the eventual-consistency session
 * open on the current thread, if any.
 */
public class DtxContext {

    private static final ThreadLocal<Object> SESSION = new ThreadLocal<>();

    public static Object getDtxSession() {
        return SESSION.get();
    }

    /** Set by the stand-in session when it begins, cleared (null) when it ends. */
    public static void setDtxSession(Object session) {
        if (session == null) {
            SESSION.remove();
        } else {
            SESSION.set(session);
        }
    }
}
