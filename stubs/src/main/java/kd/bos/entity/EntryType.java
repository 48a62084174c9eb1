package kd.bos.entity;

import kd.bos.entity.property.TextProp;

/** Stand-in for the platform's entry type: rows of a header (or of an entry, for a sub-entry). */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    /** Adds a property that lives on the rows but not in the table. */
    public void registerSimpleProperty(TextProp property) {
        property.setDbIgnore(true);
        addProperty(property);
    }
}
