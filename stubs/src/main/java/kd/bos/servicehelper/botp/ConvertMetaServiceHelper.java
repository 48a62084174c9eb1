package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class ConvertMetaServiceHelper {
    public static TableDefine loadTableDefine(Object p0) {
        return null;
    }
}
