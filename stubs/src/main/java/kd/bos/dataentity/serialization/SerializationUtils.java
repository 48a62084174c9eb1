package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/** Stand-in for the platform's JSON serialization helper: objects to JSON text and back (fastjson, by their getters and setters; a data object as its properties' values). */
public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            DynamicObject data = (DynamicObject) object;
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : ((EntityType) data.getDataEntityType()).getProperties()) {
                values.put(property.getName(), data.get(property.getName()));
            }
            serializer.write(values);
        });
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
    }
}
