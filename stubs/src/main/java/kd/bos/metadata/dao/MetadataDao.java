package kd.bos.metadata.dao;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class MetadataDao {
    public static Object getIdByNumber(String p0, MetaCategory p1) {
        return null;
    }
    public static Object readRuntimeMeta(Object p0, MetaCategory p1) {
        return null;
    }
}
