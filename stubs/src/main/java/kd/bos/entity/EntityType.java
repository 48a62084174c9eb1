package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's entity type: a header, an entry or a sub-entry, with its properties
 * (looked up by key, case-insensitively), its table, its primary-key column and the column that
 * links its rows to the parent's rows.
 */
public class EntityType implements IDataEntityType, Cloneable {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String tableName;
    private String pkColumn = "fid";
    private String parentColumn;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected Map<String, DynamicProperty> propertyMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public EntityType() {
    }

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this level with that key, or null. */
    public DynamicProperty getProperty(String key) {
        return propertyMap.get(key);
    }

    public IDataEntityProperty findProperty(String key) {
        return propertyMap.get(key);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        if (propertyMap.put(property.getName(), property) != null) {
            properties.removeIf(p -> p.getName().equalsIgnoreCase(property.getName()));
        }
        properties.add(property);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    @Override
    public EntityType clone() throws CloneNotSupportedException {
        EntityType copy = (EntityType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        copy.propertyMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.propertyMap.putAll(propertyMap);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
