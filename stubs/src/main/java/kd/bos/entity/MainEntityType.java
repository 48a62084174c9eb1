package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's main entity type, built from metadata/&lt;number&gt;.json by
 * {@link EntityMetadataCache}: header properties, entries, DB route, main org and bill-number
 * field, and for a form its operations (its plug-ins and controls: kd.bos.stub.form.FormMeta).
 */
public class MainEntityType extends EntityType {
    private String dbRouteKey = "scm";
    private String mainOrg;
    private String billNo;
    private boolean stringPk;
    private JSONObject operations = new JSONObject();
    private JSONObject source = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity of the bill: the header under its own number, then each entry and sub-entry. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryType entry = ((EntryProp) property).getItemType();
                all.put(entry.getName(), entry);
                collectEntries(entry, all);
            }
        }
    }

    /** Every field of the bill (header, entries, sub-entries) by key; entries themselves excluded. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    /** A field or entry of any level by key. */
    @Override
    public IDataEntityProperty findProperty(String key) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty property = type.getProperty(key);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return (MainEntityType) super.clone();
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    /** Operation key -> {"type":..., "plugins":[...], "validators":[...]} as the metadata file gives it. */
    public JSONObject getOperations() {
        return operations;
    }

    /** The metadata file as read, for what the form side needs beyond fields (controls, captions). */
    public JSONObject getSource() {
        return source;
    }

    void setSource(JSONObject source) {
        this.source = source;
        this.operations = source.getJSONObject("operations") == null ? new JSONObject() : source.getJSONObject("operations");
    }
}
