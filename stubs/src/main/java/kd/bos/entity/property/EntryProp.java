package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** Stand-in for the platform's entry property: the rows of an entry, of the entry's type. */
public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        this.itemType = itemType;
        setName(itemType.getName());
        setDisplayName(itemType.getDisplayName());
        setType("entry");
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryType getItemType() {
        return itemType;
    }
}
