package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String p0, Long p1) {
        return null;
    }
}
