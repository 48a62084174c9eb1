package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.orm.Orm;

/**
 * Stand-in for the platform's business-data service: whole objects (entries included) read from
 * the database. The "cache" variants read the database too. Select lists are not needed to load
 * whole objects, so every field is loaded.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Orm.load(entity, filters).toArray(new DynamicObject[0]);
    }

    /**
     * Unlike the platform, which passes orderBy to its load query, this stub loads the objects
     * unsorted and then orders them by a second key-only query; an object whose key is missing
     * from that list gets index -1 and sorts first.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = Orm.load(entity, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            List<Object> order = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
            objects.sort((a, b) -> Integer.compare(order.indexOf(a.getPkValue()), order.indexOf(b.getPkValue())));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : Orm.load(entity, filters)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = Orm.loadById(entity, pk);
            if (object != null) {
                map.put(object.getPkValue(), object);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> objects = Orm.load(entity, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return Orm.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }
}
