package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** Stand-in for the platform's entry grid metadata: its columns, and the control description built from them. */
public class EntryAp extends ControlAp<Object> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid as the client gets it: its id and one column (id, key, caption) per item. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", item.getId());
            column.put("key", item.getKey());
            column.put("caption", item.getName() == null ? null : item.getName().getLocaleValue());
            columns.add(column);
        }
        control.put("columns", columns);
        return control;
    }
}
