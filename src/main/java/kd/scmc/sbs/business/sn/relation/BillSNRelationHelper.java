package kd.scmc.sbs.business.sn.relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeletor;

/**
 * 单据序列号关系助手
 * <p>
 * Reads the bill-to-serial relations (sbs_billsnrelation) and keeps the serial number master files
 * in step with their movement tracks.
 */
public class BillSNRelationHelper {

    /** 默认的序列号关系布局 */
    private static final String BILL_SN_RELATION = "sbs_billsnrelation";

    private static final String DIM_PRE = "dim";

    private static final int BATCH_SIZE = 1000;

    /**
     * Serial relation rows of the given bills of one bill type and entry key: one row per serial
     * number, with the columns billtype, billid, entrykey, entryid, srcbilltype, srcbillid,
     * srcentrykey, srcentryid, srcisreq, snnumber, snrelentryid, handlestatus, sninvorg and, for
     * each dimension, "dim" plus its sequence.
     */
    public static DataSet getBillEntrySNRelationDataSet(Set<Long> billIds, String billtype, String entrytype,
        Map<Integer, Map<String, Object>> dims) {
        StringBuilder selectsBuilder = new StringBuilder(
            "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, srcentryid, srcisreq,"
                + " entryentity.snnumber as snnumber, entryentity.id as snrelentryid,"
                + " entryentity.handlestatus as handlestatus, entryentity.invorg as sninvorg");
        if (dims != null) {
            // 维度列按序号命名，例如序号2为dim2
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                String relcolumn = (String)dim.getValue().get("relcolumn");
                selectsBuilder.append(",entryentity.").append(relcolumn).append(" as ").append(DIM_PRE)
                    .append(dim.getKey());
            }
        }
        return QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(), BILL_SN_RELATION,
            selectsBuilder.toString(),
            new QFilter("billid", "in", billIds).and("billtype", "=", billtype).and("entrykey", "=", entrytype)
                .toArray(),
            "");
    }

    /**
     * 根据序列号主档的最终审核轨迹更新主档的当前库存组织、仓库、仓位。
     * <p>
     * Master files without a final audit trail get their current position cleared.
     */
    public static void updSnMainByTrack(Collection<Long> snMainIds) {
        if (snMainIds == null || snMainIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(snMainIds);
        for (int start = 0; start < ids.size(); start += BATCH_SIZE) {
            List<Long> batchIds = ids.subList(start, Math.min(start + BATCH_SIZE, ids.size()));
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ts.fid as mainfileid,tsm_f.fkeeporgid as cur_orgid,"
                + "tsm_f.fwarehouseid as cur_warehouseid,tsm_f.flocationid as cur_locationid"
                + " from t_bd_snmainfile ts left join t_bd_snmovetrack_rel tsr on ts.ffinalaudittrailid = tsr.fid"
                + " left join t_bd_snmovetrack tsm_f on tsr.ftrackid = tsm_f.fid where ", new Object[0])
                .appendIn("ts.fid", batchIds.toArray());
            Map<Long, Object[]> curInfos = new HashMap<>(batchIds.size());
            try (DataSet ds = DB.queryDataSet(BillSNRelationHelper.class.getName(), DBRoute.of("sys"), sqlBuilder)) {
                for (Row row : ds) {
                    curInfos.put(row.getLong("mainfileid"), new Object[] {nullToZero(row.getLong("cur_orgid")),
                        nullToZero(row.getLong("cur_warehouseid")), nullToZero(row.getLong("cur_locationid"))});
                }
            }
            List<Object[]> params = new ArrayList<>(curInfos.size());
            for (Map.Entry<Long, Object[]> curInfo : curInfos.entrySet()) {
                Object[] cur = curInfo.getValue();
                params.add(new Object[] {cur[0], cur[1], cur[2], curInfo.getKey()});
            }
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.basedata,
                    "update t_bd_snmainfile set fcurinvorg = ?,fcurwarehous = ?,fcurlocation = ? where fid = ?",
                    params);
            }
        }
    }

    /**
     * 事务内删除单据的序列号轨迹。
     * <p>
     * Param keys: "billtype", "newbillIds" (the bill ids) and "flag". The tracks are deleted in the
     * caller's transaction, so they come back if that transaction rolls back.
     */
    @SuppressWarnings("unchecked")
    public static void doRegisterDelTX(CommonParam param) {
        String billtype = param.getString("billtype");
        Set<Long> billIds = (Set<Long>)param.get("newbillIds");
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        SerialNumberDeletor.execDeleteByBills(billtype, billIds);
    }

    private static Long nullToZero(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }
}
