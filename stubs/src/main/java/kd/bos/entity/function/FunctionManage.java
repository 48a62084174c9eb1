package kd.bos.entity.function;

/**
 * Stand-in for the platform's expression function registry. The stand-in's expressions (filter
 * scripts) call no functions, so the registry is empty.
 */
public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static Object get() {
        return INSTANCE;
    }
}
