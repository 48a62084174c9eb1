package kd.bos.metadata.form;

import java.util.List;
import kd.bos.metadata.entity.EntityMetadata;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class FormMetadata {
    public void bindEntityMetadata(EntityMetadata p0) {
    }
    public Object getEntityId() {
        return null;
    }
    public List<ControlAp<?>> getItems() {
        return null;
    }
}
