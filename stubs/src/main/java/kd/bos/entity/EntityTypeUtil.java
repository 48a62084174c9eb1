package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's entity-type utility: the filter columns a filter grid offers for an
 * entity, one per header field of the entity's metadata (its key, caption and field type).
 */
public class EntityTypeUtil {
    public EntityTypeUtil() {
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp || !(property instanceof DynamicProperty) || "id".equals(property.getName())) {
                continue;
            }
            DynamicProperty field = (DynamicProperty) property;
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field.getName());
            column.put("fieldCaption", field.getDisplayName() == null ? field.getName() : field.getDisplayName().toString());
            column.put("type", field.getType());
            columns.add(column);
        }
        return columns;
    }
}
