/*
 * Updates old-style serial number movement tracks, which point straight at their master file, and
 * the master files those tracks touch. The static clearOldmovetrack deletes a bill's status-A old
 * tracks together with their rel rows. An instance built with the bill type, entry type, bill ids,
 * entry map, operation code and operation attributes runs handleOldmovetrack. That method reads
 * each matching track joined to its master file in one SQL query and computes new counters, status
 * and occupancy per row. It collects the parameters in two lists, then runs one batch update on
 * master files followed by one on tracks.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;

/**
 * 旧序列号异动轨迹处理器
 * <p>
 * Old-style movement tracks carry their master file in fsnmainfileid (one track per serial
 * number); tracks written by SerialNumberOperator have fsnmainfileid = 0. This operator clears the
 * old tracks on submit and, on unsubmit ("2"), audit ("3") and unaudit ("4"), applies to their
 * master files what the operator does for new-style tracks.
 */
public class SerialNumberOldOperator {

    /**
     * These are the operation codes compared with seqoperate; with any other code,
     * handleOldmovetrack skips every row and updates nothing.
     */
    private static final String OPERATE_UNSUBMIT = "2";
    private static final String OPERATE_AUDIT = "3";
    private static final String OPERATE_UNAUDIT = "4";

    private final String billtype;
    private final String entrytype;
    private final Set<Long> billIds;
    /**
     * Keyed by entry id; only the keys are read, as a filter on each track's bill entry id.
     */
    private final Map<Long, DynamicObject> billentriesMap;
    /**
     * Picks the branch in handleOldmovetrack: "2" unsubmit, "3" audit, "4" unaudit.
     */
    private final String seqoperate;
    /**
     * Passed to SNBillConfigHelper.getInvCounterEntity to get the counters an audit adds.
     */
    private final Map<String, Object> opeAttrMap;

    /**
     * entrypath and materialmastercol are not needed: the tracks are read by bill and entry type
     * and the entries come in billentriesMap.
     */
    public SerialNumberOldOperator(String billtype, String entrytype, String entrypath, Set<Long> billIds,
        Map<Long, DynamicObject> billentriesMap, String materialmastercol, String seqoperate,
        Map<String, Object> opeAttrMap) {
        this.billtype = billtype;
        this.entrytype = entrytype;
        this.billIds = billIds;
        this.billentriesMap = billentriesMap;
        this.seqoperate = seqoperate;
        this.opeAttrMap = opeAttrMap;
    }

    /**
     * 提交时清除单据的旧序列号异动轨迹（暂存状态）及其关联。
     */
    public static void clearOldmovetrack(Set<Long> billIds) {
        // With no bill ids there is nothing to delete, so no query is run.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Only tracks whose snmainfile is not 0 (old-style) and whose billstatus is A are
        // selected.
        List<Object> trackIds = QueryServiceHelper.queryPrimaryKeys("bd_snmovetrack", new QFilter("billid", "in", billIds)
            .and("snmainfile", "!=", 0L).and("billstatus", "=", "A").toArray(), null, -1);
        if (trackIds.size() > 0) {
            // The rel rows are deleted by track id first, then the tracks by their own id.
            DeleteServiceHelper.delete("bd_snmovetrack_rel", new QFilter("trackid", "in", trackIds).toArray());
            DeleteServiceHelper.delete("bd_snmovetrack", new QFilter("id", "in", trackIds).toArray());
        }
    }

    /**
     * 处理旧序列号异动轨迹：反提交、审核、反审核。
     */
    public void handleOldmovetrack() {
        // A missing bill set or entry map ends the call before any query or update.
        if (billIds == null || billIds.isEmpty() || billentriesMap == null || billentriesMap.isEmpty()) {
            return;
        }
        // Unsubmit and audit handle submitted tracks, unaudit handles audited ones.
        String trackStatus = OPERATE_UNAUDIT.equals(seqoperate) ? "C" : "B";
        // Joins each old track to its master file; appendIn binds the bill ids as an IN list, and
        // bill type, entry type and track status are bound as parameters.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select t.fid as trackid,t.fbillid as billid,t.fbillentryid as billentryid,"
            + "t.fincreaseinvcounter as tincrease,t.fsubstractinvcounter as tsubstract,"
            + "t.ftraincreaseinvcounter as ttraincrease,t.ftrasubstractinvcounter as ttrasubstract,"
            + "m.fid as mainfileid,m.fsbillinvfluctuation as sbillinvfluctuation,"
            + "m.fincreaseinvcounter as increaseinvcounter,m.fsubstractinvcounter as substractinvcounter,"
            + "m.ftraincreaseinvcounter as traincreaseinvcounter,m.ftrasubstractinvcounter as trasubstractinvcounter,"
            + "m.foccupybillid as occupybillid,m.foccupybillentryid as occupybillentryid"
            + " from t_bd_snmovetrack t join t_bd_snmainfile m on m.fid = t.fsnmainfileid where ", new Object[0])
            .appendIn("t.fbillid", billIds.toArray())
            .append(" and t.fbllentityid = ? and t.fbillentrytype = ?", new Object[] {billtype, entrytype})
            .append(" and t.fsnmainfileid <> 0 and t.fbillstatus = ?", new Object[] {trackStatus});

        // Read once for every row, but only the audit branch uses it.
        InvCounterEntity auditCounter = SNBillConfigHelper.getInvCounterEntity(opeAttrMap);
        // A master-file row and a track row are always added together, so both lists keep the same
        // length and order.
        List<Object[]> mainfileParams = new ArrayList<>(16);
        List<Object[]> trackParams = new ArrayList<>(16);
        // One timestamp shared by every track audited in this call.
        Date now = new Date();
        // The DataSet is closed by try-with-resources before either batch update runs.
        try (DataSet oldTracks = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sqlBuilder)) {
            for (Row row : oldTracks) {
                Long billentryid = row.getLong("billentryid");
                // Only entries of materials under serial control are handled.
                if (!billentriesMap.containsKey(billentryid)) {
                    continue;
                }
                // Null counters count as 0, so the arithmetic below never unboxes a null.
                int increase = intValue(row.getInteger("increaseinvcounter"));
                int substract = intValue(row.getInteger("substractinvcounter"));
                int traincrease = intValue(row.getInteger("traincreaseinvcounter"));
                int trasubstract = intValue(row.getInteger("trasubstractinvcounter"));
                InvCounterEntity trackCounter;
                String newTrackStatus;
                Date auditdate;
                // Audit adds the configured counters to the master file and also stores them on
                // the track, so unaudit can subtract exactly those amounts; for example, a master
                // increase of 1 plus an audit increase of 1 gives 2 on the master file and 1 on
                // the track.
                if (OPERATE_AUDIT.equals(seqoperate)) {
                    trackCounter = auditCounter;
                    increase += trackCounter.getInvIncrease();
                    substract += trackCounter.getInvSubstract();
                    traincrease += trackCounter.getTransInvIncrease();
                    trasubstract += trackCounter.getTransInvSubstract();
                    newTrackStatus = "C";
                    auditdate = now;
                } else if (OPERATE_UNAUDIT.equals(seqoperate)) {
                    // The counters the track added on audit are taken back.
                    increase -= intValue(row.getInteger("tincrease"));
                    substract -= intValue(row.getInteger("tsubstract"));
                    traincrease -= intValue(row.getInteger("ttraincrease"));
                    trasubstract -= intValue(row.getInteger("ttrasubstract"));
                    // The track's stored counters are replaced by those of a new InvCounterEntity,
                    // and its audit date is cleared.
                    trackCounter = new InvCounterEntity();
                    newTrackStatus = "B";
                    auditdate = null;
                } else if (OPERATE_UNSUBMIT.equals(seqoperate)) {
                    trackCounter = new InvCounterEntity();
                    newTrackStatus = "A";
                    auditdate = null;
                } else {
                    // An unknown operation adds nothing for this row.
                    continue;
                }
                String sbillinvfluctuation = row.getString("sbillinvfluctuation");
                // The status is derived from the master file's fluctuation setting (null passed as
                // an empty string) and the four new counter values.
                String snstatus = SNMainFileStatusCalHelper.calMainFileStatus(
                    sbillinvfluctuation == null ? "" : sbillinvfluctuation, increase, substract, traincrease,
                    trasubstract);
                // The master file stays occupied only by another entry.
                Long occupybillentryid = row.getLong("occupybillentryid");
                // Compared with equals, so a null occupying entry id never counts as this entry.
                boolean occupiedBySelf = billentryid.equals(occupybillentryid);
                // Parameter order follows the update below: status, four counters, occupy bill id
                // and occupy entry id (0 when this entry occupies, otherwise rewritten unchanged),
                // two flags for the CASE clauses that blank the occupy types, then the master file
                // id.
                mainfileParams.add(new Object[] {snstatus, increase, substract, traincrease, trasubstract,
                    occupiedBySelf ? 0L : row.getLong("occupybillid"), occupiedBySelf ? 0L : occupybillentryid,
                    occupiedBySelf, occupiedBySelf, row.getLong("mainfileid")});
                // Order: new track status, four track counters, audit date (null clears it), then
                // the track id.
                trackParams.add(new Object[] {newTrackStatus, trackCounter.getInvIncrease(),
                    trackCounter.getInvSubstract(), trackCounter.getTransInvIncrease(),
                    trackCounter.getTransInvSubstract(), auditdate, row.getLong("trackid")});
            }
        }
        // Master files are updated before tracks, and each batch is skipped when no row matched.
        if (!mainfileParams.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, "update t_bd_snmainfile set fsnstatus = ?,fincreaseinvcounter = ?,"
                + "fsubstractinvcounter = ?,ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,"
                + "foccupybillid = ?,foccupybillentryid = ?,"
                + "foccupybilltype = case when ? then ' ' else foccupybilltype end,"
                + "foccupybillentrytype = case when ? then ' ' else foccupybillentrytype end where fid = ?",
                mainfileParams);
        }
        if (!trackParams.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, "update t_bd_snmovetrack set fbillstatus = ?,fincreaseinvcounter = ?,"
                + "fsubstractinvcounter = ?,ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,fauditdate = ?"
                + " where fid = ?", trackParams);
        }
    }

    /**
     * Maps a missing counter to 0.
     */
    private static int intValue(Integer value) {
        return value == null ? 0 : value;
    }
}
