package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the lot/serial code rule service of the base-data module, called by name
 * ("LotCodeRuleService"). Its serial number rule: the number of the material followed by a
 * five-digit running number, which goes on from the highest one already used with that prefix in
 * the serial number main files and the bills' serial number relations.
 */
public class LotCodeRuleServiceImpl {
    private static final int DIGITS = 5;

    /**
     * The next serial numbers for a bill entry. params: qty (how many), material (the material's
     * inventory information, or the material itself, as object or id).
     */
    public List<String> getSnCodeNum(DynamicObject bill, Map<String, Object> params) {
        int qty = params.get("qty") == null ? 0 : ((Number) params.get("qty")).intValue();
        List<String> numbers = new ArrayList<>(Math.max(qty, 0));
        if (qty <= 0) {
            return numbers;
        }
        String prefix = materialNumber(params.get("material"));
        long last = Math.max(lastUsed(prefix, "select fnumber from t_bd_snmainfile where fnumber like ?"),
                lastUsed(prefix, "select fsnnumber from t_sbs_billsqnrelation_e where fsnnumber like ?"));
        for (int i = 1; i <= qty; i++) {
            numbers.add(prefix + String.format("%0" + DIGITS + "d", last + i));
        }
        return numbers;
    }

    private static String materialNumber(Object material) {
        Object id = material instanceof DynamicObject ? ((DynamicObject) material).getPkValue()
                : material instanceof Map ? ((Map<?, ?>) material).get("id") : material;
        if (id == null) {
            throw new IllegalArgumentException("The serial number rule needs the material");
        }
        try (DataSet rows = DB.queryDataSet(LotCodeRuleServiceImpl.class.getName(), DBRoute.of("basedata"),
                "select m.fnumber as master, i.fnumber as info from t_bd_materialinventoryinfo i"
                        + " left join t_bd_material m on m.fid = i.fmasterid where i.fid = ?",
                new Object[] {Long.valueOf(id.toString())})) {
            if (rows.hasNext()) {
                Row row = rows.next();
                String number = row.getString("master") != null ? row.getString("master") : row.getString("info");
                if (number != null && !number.isEmpty()) {
                    return number;
                }
            }
        }
        // the serial number supplement passes the material itself (bd_material), not its inventory information
        try (DataSet rows = DB.queryDataSet(LotCodeRuleServiceImpl.class.getName(), DBRoute.of("basedata"),
                "select fnumber from t_bd_material where fid = ?", new Object[] {Long.valueOf(id.toString())})) {
            if (rows.hasNext()) {
                String number = rows.next().getString("fnumber");
                if (number != null && !number.isEmpty()) {
                    return number;
                }
            }
        }
        throw new IllegalArgumentException("No material number for material " + id);
    }

    private static long lastUsed(String prefix, String sql) {
        long last = 0L;
        try (DataSet rows = DB.queryDataSet(LotCodeRuleServiceImpl.class.getName(), DBRoute.of("scm"), sql,
                new Object[] {prefix + "%"})) {
            while (rows.hasNext()) {
                String suffix = String.valueOf(rows.next().get(0)).substring(prefix.length());
                if (suffix.length() == DIGITS && suffix.chars().allMatch(Character::isDigit)) {
                    last = Math.max(last, Long.parseLong(suffix));
                }
            }
        }
        return last;
    }
}
