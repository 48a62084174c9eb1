package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the platform's metadata cache. Each entity is read from the classpath file
 * metadata/&lt;number&gt;.json:
 * {"number", "name", "table", "route", "pk":"long"|"string", "mainOrg", "billNo",
 *  "fields":{key: type-word or {"type", "entity", "column", "scale", "items", "default", "name"}},
 *  "entries":{key: {"table", "name", "fields", "entries"}}, "plugins", "listPlugins", "operations"}.
 * Type words: text, mltext, integer, long, decimal, boolean, date, combo, mulcombo, basedata,
 * material, org, mulbasedata, flex. Columns: x -> fx, references x -> fxid (a key already ending in
 * id keeps one), header pk fid, entry pk fentryid (parent fid), sub-entry pk fdetailid (parent
 * fentryid), seq -> fseq.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            JSONObject json = readMetadata(number);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for entity " + number + " (metadata/" + number + ".json)");
            }
            type = build(json);
            CACHE.put(number, type);
        }
        return type;
    }

    /** Whether the classpath holds metadata for that number. */
    public static boolean exists(String number) {
        return CACHE.containsKey(number) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The BOTP table definition of that entity's entry: the "tableId" the entry has in its metadata, else computed. */
    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        JSONObject entries = exists(entityNumber) ? getDataEntityType(entityNumber).getSource().getJSONObject("entries") : null;
        JSONObject entry = entries == null ? null : entries.getJSONObject(entryKey);
        return TableDefine.of(entityNumber, entryKey, entry == null ? null : entry.getLong("tableId"));
    }

    static JSONObject readMetadata(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(JSONObject json) {
        MainEntityType type = new MainEntityType(json.getString("number"));
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setTableName(json.getString("table"));
        type.setDBRouteKey(json.getString("route") == null ? "scm" : json.getString("route"));
        type.setStringPk("string".equals(json.getString("pk")));
        type.setMainOrg(json.getString("mainOrg"));
        type.setBillNo(json.getString("billNo"));
        type.setSource(json);
        type.addProperty(pkProperty(type.isStringPk() ? String.class : Long.class, "fid"));
        addFields(type, json);
        return type;
    }

    private static void addFields(EntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                JSONObject def = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
                if (!(field.getValue() instanceof JSONObject)) {
                    def.put("type", field.getValue());
                }
                type.addProperty(field(field.getKey(), def));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(key);
                EntryType entry = new EntryType(key);
                entry.setDisplayName(new LocaleString(entryJson.getString("name") == null ? key : entryJson.getString("name")));
                entry.setParent(type);
                entry.setTableName(entryJson.getString("table"));
                boolean sub = type instanceof EntryType;
                entry.setPkColumn(sub ? "fdetailid" : "fentryid");
                entry.setParentColumn(sub ? "fentryid" : "fid");
                entry.addProperty(pkProperty(Long.class, entry.getPkColumn()));
                DynamicProperty seq = new DynamicProperty();
                seq.setName("seq");
                seq.setAlias("fseq");
                seq.setType("integer");
                seq.setPropertyType(Integer.class);
                entry.addProperty(seq);
                addFields(entry, entryJson);
                type.addProperty(new EntryProp(entry));
            }
        }
    }

    private static DynamicProperty pkProperty(Class<?> valueType, String column) {
        DynamicProperty id = new DynamicProperty();
        id.setName("id");
        id.setAlias(column);
        id.setType(valueType == String.class ? "text" : "long");
        id.setPropertyType(valueType);
        return id;
    }

    private static DynamicProperty field(String key, JSONObject def) {
        String kind = def.getString("type") == null ? "text" : def.getString("type");
        DynamicProperty property;
        Class<?> valueType = String.class;
        switch (kind) {
            case "mltext":
                property = new MuliLangTextProp();
                valueType = ILocaleString.class;
                break;
            case "decimal":
                property = new DecimalProp();
                if (def.containsKey("scale")) {
                    ((DecimalProp) property).setScale(def.getIntValue("scale"));
                }
                valueType = BigDecimal.class;
                break;
            case "integer":
                property = new DynamicProperty();
                valueType = Integer.class;
                break;
            case "long":
                property = new DynamicProperty();
                valueType = Long.class;
                break;
            case "boolean":
                property = new DynamicProperty();
                valueType = Boolean.class;
                break;
            case "date":
                property = new DynamicProperty();
                valueType = Date.class;
                break;
            case "combo":
            case "mulcombo":
                property = new ComboProp();
                JSONObject items = def.getJSONObject("items");
                if (items != null) {
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        ((ComboProp) property).getComboItems().add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                    }
                }
                break;
            case "basedata":
                property = new BasedataProp();
                valueType = DynamicObject.class;
                break;
            case "material":
                property = new MaterielProp();
                valueType = DynamicObject.class;
                break;
            case "org":
                property = new OrgProp();
                valueType = DynamicObject.class;
                break;
            case "flex":
                property = new FlexProp();
                valueType = DynamicObject.class;
                break;
            case "mulbasedata":
                property = new MulBasedataProp();
                valueType = DynamicObjectCollection.class;
                break;
            default:
                property = new TextProp();
                kind = "text";
        }
        property.setName(key);
        property.setType(kind);
        property.setPropertyType(valueType);
        property.setDisplayName(new LocaleString(def.getString("name") == null ? key : def.getString("name")));
        property.setDefaultValue(def.get("default"));
        if (valueType == DynamicObject.class || valueType == DynamicObjectCollection.class) {
            property.setRefEntity(def.getString("entity") == null ? "bd_flexauxprop" : def.getString("entity"));
        }
        boolean reference = valueType == DynamicObject.class;
        String column = def.getString("column");
        if (column == null) {
            column = "f" + key + (reference && !key.toLowerCase().endsWith("id") ? "id" : "");
        }
        property.setAlias(column);
        if (def.getBooleanValue("dbIgnore")) {
            property.setDbIgnore(true);
        }
        return property;
    }
}
