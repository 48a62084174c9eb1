package kd.bos.servicehelper.org;

import java.util.List;
import kd.bos.org.model.OrgRelationParam;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class OrgUnitServiceHelper {
    public static List<Long> filterOrgDuty(List<Long> p0, String p1) {
        return null;
    }
    public static List<Long> getBizRelationOrgIds(OrgRelationParam p0) {
        return null;
    }
}
