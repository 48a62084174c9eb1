package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * Stand-in for the platform's form design metadata, built from the entity's metadata file: one
 * control per head field and one entry grid per entry, with a column per entry field.
 */
public class FormMetadata {
    private final String number;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public FormMetadata(String number) {
        this.number = number;
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        // Every entry, sub-entries included, becomes a top-level grid ahead of all head controls;
        // entry nesting is not kept.
        for (Map.Entry<String, EntityType> entry : type.getAllEntities().entrySet()) {
            if (entry.getValue() == type) {
                continue;
            }
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entry.getKey());
            entryAp.setKey(entry.getKey());
            entryAp.setName(entry.getValue().getDisplayName());
            items.add(entryAp);
        }
        for (IDataEntityProperty field : type.getAllFields().values()) {
            if (field instanceof EntryProp) {
                continue;
            }
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(field.getName());
            fieldAp.setKey(field.getName());
            fieldAp.setName(field.getDisplayName());
            IDataEntityType parent = field.getParent();
            // Entry fields become columns of their entry's grid; head fields, or fields whose
            // entry has no grid, become plain controls.
            EntryAp entryAp = parent == null || parent == type ? null : entryAp(parent.getName());
            if (entryAp != null) {
                entryAp.getItems().add(fieldAp);
            } else {
                ControlAp<Object> control = new ControlAp<>();
                control.setId(field.getName());
                control.setKey(field.getName());
                control.setName(field.getDisplayName());
                items.add(control);
            }
        }
    }

    private EntryAp entryAp(String key) {
        for (ControlAp<?> item : items) {
            if (item instanceof EntryAp && key.equals(item.getKey())) {
                return (EntryAp) item;
            }
        }
        return null;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The form's entity: the one of the same number. */
    public Object getEntityId() {
        return number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
