package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.orm.Orm;

/** Stand-in for the platform's save service: objects written straight to their tables. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        Orm.save(objects);
    }
}
