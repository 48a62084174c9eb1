package kd.bos.stub.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Part of the stand-in platform: the context the operation designer gives an operation-parameter
 * dialog, custom param "MetaContext". It holds one list, the bill's field metadata in designer
 * form: the bill itself first (_Type_ "BillEntity"), then each entry ("EntryEntity", its
 * sub-entries "SubEntryEntity") and field ("TextField", "OrgField", ...), each with its Key and
 * Name.
 */
public final class OpParameterContext {
    private OpParameterContext() {
    }

    /** The MetaContext of an operation on this entity. */
    public static JSONArray of(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONArray fields = new JSONArray();
        fields.add(item("BillEntity", type.getName(), type.getDisplayName().getLocaleValue()));
        addFields(fields, type, false);
        JSONArray context = new JSONArray();
        context.add(fields);
        return context;
    }

    private static void addFields(JSONArray fields, EntityType type, boolean inEntry) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntityType entry = ((EntryProp) property).getItemType();
                fields.add(item(inEntry ? "SubEntryEntity" : "EntryEntity", entry.getName(), entry.getDisplayName().getLocaleValue()));
                addFields(fields, entry, true);
            } else if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                String kind = ((DynamicProperty) property).getType();
                fields.add(item(Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Field", property.getName(),
                        property.getDisplayName().getLocaleValue()));
            }
        }
    }

    private static JSONObject item(String type, String key, String name) {
        JSONObject item = new JSONObject(true);
        item.put("_Type_", type);
        item.put("Key", key);
        item.put("Name", name);
        return item;
    }
}
