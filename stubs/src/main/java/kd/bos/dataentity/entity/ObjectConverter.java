package kd.bos.dataentity.entity;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ObjectConverter {
    public static Object convert(Object p0, Class<?> p1, Object p2) {
        return null;
    }
}
