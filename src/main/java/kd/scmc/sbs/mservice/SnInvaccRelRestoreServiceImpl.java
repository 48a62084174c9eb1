/*
 * Upgrade step that fills fnowinvaccid on serial move-track rows that have none. It selects rows
 * with zero fnowinvaccid and zero fsnmainfileid, balance type im_inv_realbalance, a positive
 * increase counter and bill status 'C'. Matching rows are grouped as form id, then bill id, then
 * entry ids. For each form, BalQuery returns balance rows for those bills, and only rows with
 * baseqty above zero whose entry is in the group are used. Each such row's balance id is written
 * back in batches, and the result always reports success unless an exception escapes.
 */
package kd.scmc.sbs.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.util.BalQuery;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class SnInvaccRelRestoreServiceImpl implements IUpgradeService {

    /**
     * Balance table whose rows supply the new fnowinvaccid, and the columns requested from it.
     */
    private static String balanceTable = "im_inv_realbalance";
    private static List<String> balCols = Arrays.asList("id", "baseqty");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder select = new StringBuilder();

        select.append("select m.fbllentityid,m.fbillid,m.fbillentryid from t_bd_snmovetrack m ");
        select.append("where fnowinvaccid = 0 ");
        select.append("and fbalancetype = '").append(balanceTable).append("' ");
        select.append("and fsnmainfileid = 0 ");
        select.append("and fincreaseinvcounter > 0 ");
        select.append("and fbillstatus = 'C'");

        Map<String, Map<Object, Set<Long>>> allNotRelDatas = new HashMap<>();

        try (DataSet notRelDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, select.toString())) {
            for (Row row : notRelDataSet) {
                String formid = row.getString("fbllentityid");
                Long billid = row.getLong("fbillid");
                Long entryid = row.getLong("fbillentryid");

                // Nested maps and sets are created on first use and stored only when absent, so
                // later rows for the same form and bill add to them.
                Map<Object, Set<Long>> notRelBills = allNotRelDatas.getOrDefault(formid, new HashMap<>());
                Set<Long> notRelEntries = notRelBills.getOrDefault(billid, new HashSet<>());
                notRelEntries.add(entryid);

                if (!notRelBills.containsKey(billid)) {
                    notRelBills.put(billid, notRelEntries);
                }
                if (!allNotRelDatas.containsKey(formid)) {
                    allNotRelDatas.put(formid, notRelBills);
                }
            }
        }
        if (!allNotRelDatas.isEmpty()) {
            String updateSql = "update t_bd_snmovetrack set fnowinvaccid = ? where fbllentityid = ? and fbillid = ? and fbillentryid = ?";
            List<Object[]> updateParams = new ArrayList<>(1000);
            for (Map.Entry<String, Map<Object, Set<Long>>> formNotRelBills : allNotRelDatas.entrySet()) {
                String formid = formNotRelBills.getKey();
                Map<Object, Set<Long>> notRelBills = formNotRelBills.getValue();
                // Only balance rows with positive baseqty can supply an id.
                try (DataSet balDataSet = BalQuery.getBalUpdatedInfo4SerialNo(balanceTable, formid, notRelBills.keySet(), balCols).filter("baseqty > 0")) {
                    for (Row row : balDataSet) {
                        Long billid = row.getLong("billid");
                        Long entryid = row.getLong("entryid");
                        // Balance rows for bills that were not collected get an empty set and are
                        // skipped.
                        Set<Long> notRelEntries = notRelBills.getOrDefault(billid, Collections.emptySet());
    
                        if (notRelEntries.contains(entryid)) {
                            Long invaccid = row.getLong("id");
                            // Null ids are written as 0.
                            updateParams.add(new Object[] {invaccid == null ? 0L : invaccid, formid, billid == null ? 0L : billid, entryid == null ? 0L : entryid});
                            // executeBatchSql clears the list after running, so the size returns
                            // to 0 and this check triggers again every 1000 rows.
                            if (updateParams.size() == 1000) {
                                executeBatchSql(updateParams, updateSql);
                            }
                        }
                    }
                }
            }
            if (updateParams.size() > 0) {
                executeBatchSql(updateParams, updateSql);
            }
        }
        // Success is set unconditionally; exceptions from the queries or updates propagate
        // instead.
        result.setSuccess(true);
        return result;
    }

    /**
     * Clears the list after running so the caller can keep filling the same list.
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        DB.executeBatch(DBRoute.basedata, sql, params);
        params.clear();
    }
}
