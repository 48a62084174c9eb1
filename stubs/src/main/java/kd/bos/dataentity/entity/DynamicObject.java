package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.orm.Orm;

/**
 * Stand-in for the platform's data object: the values of its type's properties, looked up by key
 * case-insensitively. A reference value holds the referred object, loaded by id when first read;
 * its id stays readable as "key_id". Entries hold a {@link DynamicObjectCollection}.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> refIds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DynamicObject parent;

    public DynamicObject(EntityType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
            } else if ("mulbasedata".equals(property.getType())) {
                values.put(property.getName(), new DynamicObjectCollection(Orm.mulBasedataType(property), this));
            } else if (property.isReference() && property.getDefaultValue() != null) {
                // a reference's default is the id of the referred object
                set(property.getName(), property.getDefaultValue());
            } else {
                values.put(property.getName(), defaultValue(property));
            }
        }
    }

    private static Object defaultValue(DynamicProperty property) {
        Object given = property.getDefaultValue();
        Class<?> valueType = property.getPropertyType();
        if (valueType == Long.class) {
            return given == null ? 0L : Long.valueOf(given.toString());
        } else if (valueType == Integer.class) {
            return given == null ? 0 : Integer.valueOf(given.toString());
        } else if (valueType == BigDecimal.class) {
            return given == null ? BigDecimal.ZERO : new BigDecimal(given.toString());
        } else if (valueType == Boolean.class) {
            return given != null && ("1".equals(given.toString()) || "true".equals(given.toString()));
        } else if (valueType == String.class || valueType == ILocaleString.class) {
            return given == null ? "" : given.toString();
        }
        return given;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (value == null && refIds.get(key) != null) {
                DynamicProperty property = type.getProperty(key);
                value = Orm.loadReference(property.getRefEntity(), refIds.get(key));
                values.put(key, value);
            }
            return value;
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            return getReferenceId(key.substring(0, key.length() - 3));
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.containsKey(key.substring(0, dot))) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        return null;
    }

    private Object getReferenceId(String key) {
        if (refIds.get(key) != null) {
            return refIds.get(key);
        }
        Object value = values.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
    }

    /** The id a reference holds (0 when none), without loading the referred object. */
    public Object getRawReferenceId(String key) {
        return getReferenceId(key);
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key) && values.containsKey(key.substring(0, key.length() - 3))) {
            key = key.substring(0, key.length() - 3);
        }
        DynamicProperty property = type.getProperty(key);
        if (property != null && property.isReference() && value != null && !(value instanceof DynamicObject)) {
            Object id = value;
            if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                id = null;
            } else if (value instanceof Number) {
                id = ((Number) value).longValue();
            }
            values.put(key, null);
            refIds.put(key, id);
            return;
        }
        refIds.remove(key);
        if (value instanceof DynamicObjectCollection && values.get(key) instanceof DynamicObjectCollection && value != values.get(key)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            rows.clear();
            rows.addAll((DynamicObjectCollection) value);
            return;
        }
        if (value instanceof DynamicObject && ((DynamicObject) value).parent == null && property instanceof EntryProp) {
            ((DynamicObject) value).parent = this;
        }
        values.put(key, value);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString()).intValue();
    }

    public Object getLocaleString(String key) {
        Object value = get(key);
        return value instanceof LocaleString ? value : new LocaleString(value == null ? null : value.toString());
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString()).longValue();
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    /** Whether the object holds a value slot of that key. */
    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /** The object this entry row belongs to, or null for a header. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value == null && refIds.get(entry.getKey()) != null) {
                value = refIds.get(entry.getKey());
            }
            text.append(separator).append(entry.getKey()).append('=').append(value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
