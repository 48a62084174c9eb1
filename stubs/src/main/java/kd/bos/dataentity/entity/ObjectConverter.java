package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for the platform's value converter: a value as the given property type. */
public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, Object enableNull) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == Long.class || type == long.class) {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        } else if (type == Integer.class || type == int.class) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        } else if (type == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } else if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        } else if (type == String.class) {
            return value.toString();
        } else if (type == ILocaleString.class) {
            return new LocaleString(value.toString());
        } else if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
