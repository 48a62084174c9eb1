package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/** Stand-in for the platform's row collection: entry rows of one type, belonging to a parent object. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(EntityType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    public int getRowCount() {
        return size();
    }
}
