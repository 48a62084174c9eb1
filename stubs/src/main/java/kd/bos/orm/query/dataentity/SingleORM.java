package kd.bos.orm.query.dataentity;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class SingleORM {
    public static DynamicObjectCollection query(Object p0, String p1, Object p2) {
        return null;
    }
}
