package kd.bos.bal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Stand-in for the platform's balance query: which balance rows the given bills updated.
 * <p>
 * The stand-in keeps one row per bill entry and balance row in table t_bal_updateinfo
 * (metadata/bal_updateinfo.sql): fbalancetype (balance entity, e.g. im_inv_realbalance),
 * fbilltype, fbillid, fentryid, fbalid (the balance row) and fbaseqty (the base quantity the entry
 * added to it, negative when it took stock away).
 */
public class BalQuery {

    /**
     * Rows with billid, entryid and the asked fields: "id" is the balance row, "baseqty" the
     * quantity the entry moved.
     */
    public static DataSet getBalUpdatedInfo4SerialNo(String balanceType, String billType, Collection<?> billIds,
        List<String> fields) {
        List<String> selects = new ArrayList<>(fields.size() + 2);
        selects.add("fbillid as billid");
        selects.add("fentryid as entryid");
        for (String field : fields) {
            if ("id".equals(field)) {
                selects.add("fbalid as id");
            } else if (!"billid".equals(field) && !"entryid".equals(field)) {
                selects.add("f" + field + " as " + field);
            }
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + String.join(",", selects) + " from t_bal_updateinfo where fbalancetype = ? and fbilltype = ?",
            balanceType, billType);
        if (billIds == null || billIds.isEmpty()) {
            sql.append(" and 1 = 0");
        } else {
            sql.append(" and ").appendIn("fbillid", billIds);
        }
        return DB.queryDataSet(BalQuery.class.getName(), DBRoute.of("scm"), sql);
    }
}
