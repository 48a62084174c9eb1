package kd.bos.extplugin;

import java.util.List;
import java.util.function.Function;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class PluginProxy<T> {
    public static <T> PluginProxy<T> create(Class<T> p0, String p1) {
        return null;
    }
    public <R> List<R> callReplace(Function<T,R> p0) {
        return null;
    }
    public List<T> getPlugins() {
        return null;
    }
}
