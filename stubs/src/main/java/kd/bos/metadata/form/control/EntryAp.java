package kd.bos.metadata.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.metadata.form.ControlAp;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class EntryAp extends ControlAp<Object> {
    public Map<String,Object> createControl() {
        return null;
    }
    public List<ControlAp<?>> getItems() {
        return null;
    }
}
