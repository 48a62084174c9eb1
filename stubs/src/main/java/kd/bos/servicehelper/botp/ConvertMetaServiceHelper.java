package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

/** Stand-in for the platform's conversion metadata service: BOTP table definitions by id. */
public class ConvertMetaServiceHelper {
    /** The table definition with that id (as EntityMetadataCache.loadTableDefine handed it out). */
    public static TableDefine loadTableDefine(Object tableId) {
        return TableDefine.find(tableId);
    }
}
