package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's extension-point proxy: the plug-ins registered for an extension
 * point id are the classes the registry table t_bos_extplugin names for it (none unless the data
 * names one), created anew for each proxy.
 */
public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String bizPointId) {
        List<T> plugins = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(PluginProxy.class.getName(), DBRoute.of("sys"),
                "select fclassname from t_bos_extplugin where fbizpointid = ? order by fseq", new Object[] {bizPointId})) {
            while (rows.hasNext()) {
                Row row = rows.next();
                String className = row.getString("fclassname");
                try {
                    plugins.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Extension plug-in " + className + " of " + bizPointId + " cannot be created", e);
                }
            }
        }
        return new PluginProxy<>(plugins);
    }

    /** Calls each plug-in in turn; the results, one per plug-in. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
