package kd.bos.context;

/** Stand-in for the platform's request context: one user and one language on this machine. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private final Object currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public Object getCurrUserId() {
        return currUserId;
    }

    public RequestContext.Lang getLang() {
        return Lang.zh_CN;
    }

    public static enum Lang {
        zh_CN
    }
}
