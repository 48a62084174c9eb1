package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgRelationParam;

/**
 * Stand-in for the platform's org service: org duties (table t_org_duty: forgid, fviewtype) and
 * business relations between orgs (t_org_bizrelation: forgid, ffromviewtype, ftoorgid,
 * ftoviewtype), as the scenario's data gives them.
 */
public class OrgUnitServiceHelper {
    /** The orgs of the list that hold the duty, in the list's order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> holders = new ArrayList<>();
        for (Long orgId : orgIds) {
            try (DataSet rows = DB.queryDataSet("OrgUnitServiceHelper", DBRoute.basedata,
                    "SELECT forgid FROM t_org_duty WHERE forgid = ? AND fviewtype = ?", new Object[] {orgId, viewType})) {
                if (rows.hasNext() && !holders.contains(orgId)) {
                    holders.add(orgId);
                }
            }
        }
        return holders;
    }

    /**
     * The orgs related to the param's org from its view type to the other: with direction "toorg"
     * the orgs it relates to, otherwise the orgs relating to it.
     */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean toOrg = "toorg".equals(param.getDirectViewType());
        String sql = toOrg
                ? "SELECT ftoorgid AS orgid FROM t_org_bizrelation WHERE forgid = ? AND ffromviewtype = ? AND ftoviewtype = ? ORDER BY ftoorgid"
                : "SELECT forgid AS orgid FROM t_org_bizrelation WHERE ftoorgid = ? AND ffromviewtype = ? AND ftoviewtype = ? ORDER BY forgid";
        List<Long> orgIds = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("OrgUnitServiceHelper", DBRoute.basedata, sql,
                new Object[] {param.getOrgId(), param.getFromViewType(), param.getToViewType()})) {
            for (Row row : rows) {
                orgIds.add(row.getLong("orgid"));
            }
        }
        return orgIds;
    }
}
