package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's base-data control: on this machine every base-data object is shared
 * by all orgs, so the filter an org gets lets every object of the entity through.
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return QFilter.of("1=1");
    }
}
