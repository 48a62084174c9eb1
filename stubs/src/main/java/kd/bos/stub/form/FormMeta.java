package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * Part of the stand-in platform: the form side of an entity's metadata file,
 * metadata/&lt;number&gt;.json on the classpath: its plug-ins ("plugins"), list plug-ins
 * ("listPlugins"), operations ("operations": key -> {type, plugins, validators}) and controls that
 * are not fields or entries ("controls": key -> tab, toolbar, treeview, filtergrid, billlist,
 * entrygrid, basedata, combo, button).
 */
public final class FormMeta {
    private FormMeta() {
    }

    /** The metadata of a form or entity, or null when it has no file. */
    public static JSONObject get(String number) {
        if (number == null || !EntityMetadataCache.exists(number)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(number).getSource();
    }

    public static List<String> plugins(String number, boolean list) {
        List<String> names = new ArrayList<>();
        JSONObject meta = get(number);
        if (meta != null) {
            JSONArray array = meta.getJSONArray(list ? "listPlugins" : "plugins");
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    names.add(array.getString(i));
                }
            }
        }
        return names;
    }

    /** The operation of that key, or null when the entity has none. */
    public static JSONObject operation(String number, String opKey) {
        if (get(number) == null) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(number).getOperations().getJSONObject(opKey);
    }

    /** The declared kind of a control, or null. */
    public static String control(String number, String key) {
        JSONObject meta = get(number);
        if (meta == null || meta.getJSONObject("controls") == null) {
            return null;
        }
        return meta.getJSONObject("controls").getString(key);
    }

    /** Whether the entity is stored (has a table). */
    public static boolean hasTable(String number) {
        JSONObject meta = get(number);
        return meta != null && meta.getString("table") != null;
    }
}
