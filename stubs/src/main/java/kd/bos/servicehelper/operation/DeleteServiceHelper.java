package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.orm.Orm;

/** Stand-in for the platform's delete service: objects removed from their tables with their entries. */
public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : Orm.load(entity, filters)) {
            pks.add(object.getPkValue());
        }
        Orm.delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
    }

    public static void delete(MainEntityType type, Object[] pks) {
        Orm.delete(type, pks);
    }
}
