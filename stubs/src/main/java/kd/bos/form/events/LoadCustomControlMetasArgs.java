package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's load-custom-control-metas event: plug-ins add control metas (maps) to the items. */
public class LoadCustomControlMetasArgs {
    private final Object source;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        this.source = source;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public Object getSource() {
        return source;
    }
}
