package kd.bos.entity;

import java.util.List;
import java.util.Map;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class EntityTypeUtil {
    public EntityTypeUtil() {
    }
    public List<Map<String,Object>> getFilterColumns(MainEntityType p0) {
        return null;
    }
}
