/*
 * Works with bill-to-serial relations (sbs_billsnrelation) and the serial number master files.
 * getBillEntrySNRelationDataSet queries one bill type's relations, with optional dimension
 * columns. getUpSNRelationDataSet and getUpSNRelationFilterDataSet both go through getCarryDataSet
 * and addCarryRows, which follow BOTP links from target entry rows to their source rows. Those two
 * build an in-memory DataSet of source serial numbers, optionally narrowed by master file and
 * track filters, which saveSerialNumberDataSet turns into new relation objects. updSnMainByTrack
 * copies position data from each master file's final audit trail track in batches, and
 * doRegisterDelTX deletes the tracks of a set of bills through SerialNumberDeletor.
 */
package kd.scmc.sbs.business.sn.relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.business.sn.InvBillCommonHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.SNCarryingConfigHelper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;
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

    /**
     * Prefix of the dimension column aliases built in getBillEntrySNRelationDataSet.
     */
    private static final String DIM_PRE = "dim";

    /**
     * Number of ids per query and update round in updSnMainByTrack; for example, 2500 ids run as
     * batches of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private static final String SN_MAIN_FILE = "bd_snmainfile";

    private static final String SN_MOVE_TRACK = "bd_snmovetrack";

    /** 携带的序列号行：目标单据分录、来源单据分录及序列号 */
    private static final String[] CARRY_COLUMNS = {"billtype", "billid", "entrykey", "entryid", "material", "unit",
        "qty", "srcbilltype", "srcbillid", "srcentrykey", "srcentryid", "srcisreq", "srcisoccupymove", "srcinvflu",
        "snnumber", "imei", "meid", "invorg", "remark", "snmainfileid"};

    /**
     * Matches CARRY_COLUMNS index by index (20 entries each); carryRowMeta pairs them, and
     * addCarryRows appends values in this same order.
     */
    private static final DataType[] CARRY_TYPES = {DataType.StringType, DataType.LongType, DataType.StringType,
        DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.StringType,
        DataType.LongType, DataType.StringType, DataType.LongType, DataType.BooleanType, DataType.BooleanType,
        DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType,
        DataType.StringType, DataType.LongType};

    /** 携带行中保存到关系表头的列（物料、单位另按id保存） */
    private static final String[] CARRY_HEAD_COLUMNS = {"billtype", "billid", "entrykey", "entryid", "qty",
        "srcbilltype", "srcbillid", "srcentrykey", "srcentryid", "srcisreq", "srcisoccupymove", "srcinvflu"};

    /**
     * Serial relation rows of the given bills of one bill type and entry key: one row per serial
     * number, with the columns billtype, billid, entrykey, entryid, srcbilltype, srcbillid,
     * srcentrykey, srcentryid, srcisreq, snnumber, snrelentryid, handlestatus, sninvorg and, for
     * each dimension, "dim" plus its sequence.
     */
    public static DataSet getBillEntrySNRelationDataSet(Set<Long> billIds, String billtype, String entrytype,
        Map<Integer, Map<String, Object>> dims) {
        // Header fields keep their own names, while entry fields get aliases so that each serial
        // row comes back flat.
        StringBuilder selectsBuilder = new StringBuilder(
            "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, srcentryid, srcisreq,"
                + " entryentity.snnumber as snnumber, entryentity.id as snrelentryid,"
                + " entryentity.handlestatus as handlestatus, entryentity.invorg as sninvorg");
        // A null dims map adds no dimension columns.
        if (dims != null) {
            // 维度列按序号命名，例如序号2为dim2
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                // Each dimension map must hold its relation column name under "relcolumn"; that
                // name is cast to String and selected from the serial entry.
                String relcolumn = (String)dim.getValue().get("relcolumn");
                selectsBuilder.append(",entryentity.").append(relcolumn).append(" as ").append(DIM_PRE)
                    .append(dim.getKey());
            }
        }
        // The DataSet is returned open, and closing it is left to the caller.
        return QueryServiceHelper.queryDataSet(BillSNRelationHelper.class.getName(), BILL_SN_RELATION,
            selectsBuilder.toString(),
            new QFilter("billid", "in", billIds).and("billtype", "=", billtype).and("entrykey", "=", entrytype)
                .toArray(),
            "");
    }

    /**
     * 携带上游单据的序列号（全量携带）
     * <p>
     * entries: key "billId.entryKey.materialKey" (InvBillCommonHelper.parseBillEntryBySerailNumber)
     * to the serial-managed entry rows of the target bills. For each row, its direct source rows
     * (BOTP links) are looked up and the serial numbers of their relations are returned as rows to
     * save under the target row, in the columns of {@link #CARRY_COLUMNS}.
     */
    public static DataSet getUpSNRelationDataSet(Map<String, List<DynamicObject>> entries, String billType) {
        // Null filters mean that every serial number of the source relations is carried.
        return getCarryDataSet(entries, billType, null, null, null);
    }

    /**
     * 按携带配置携带上游单据的序列号
     * <p>
     * The same rows as {@link #getUpSNRelationDataSet} for the bills' serial-managed entry rows,
     * restricted by the carrying config: snrangefilter filters the source relations' serial rows,
     * mainfilefilter the serial number master files and trackfilter the master files' tracks.
     */
    public static DataSet getUpSNRelationFilterDataSet(List<DynamicObject> targetBills, BillFieldMapper mapper,
        String billType, DynamicObject config) {
        // Each tag is parsed against its own entity; config is dereferenced directly, so it must
        // not be null.
        QFilter relationFilter =
            SNCarryingConfigHelper.parseBillFilter(config.getString("snrangefilter_tag"), BILL_SN_RELATION);
        QFilter mainFileFilter =
            SNCarryingConfigHelper.parseBillFilter(config.getString("mainfilefilter_tag"), SN_MAIN_FILE);
        QFilter trackFilter =
            SNCarryingConfigHelper.parseBillFilter(config.getString("trackfilter_tag"), SN_MOVE_TRACK);
        // The target bills are first grouped into the "billId.entryKey.materialKey" map that
        // getCarryDataSet expects.
        return getCarryDataSet(InvBillCommonHelper.parseBillEntryBySerailNumber(targetBills, mapper), billType,
            relationFilter, mainFileFilter, trackFilter);
    }

    /**
     * 保存携带的序列号
     * <p>
     * Groups the rows of {@link #getUpSNRelationDataSet} by target entry row and saves one
     * sbs_billsnrelation per row with its serial numbers unhandled ("A").
     */
    public static void saveSerialNumberDataSet(DataSet ds, String billType) {
        // A null DataSet saves nothing.
        if (ds == null) {
            return;
        }
        // LinkedHashMap keeps the order in which entry ids first appear, and every row is gathered
        // before the DataSet is closed.
        Map<Long, List<Row>> entryRows = new LinkedHashMap<>();
        for (Row row : ds) {
            entryRows.computeIfAbsent(row.getLong("entryid"), k -> new ArrayList<>()).add(row);
        }
        // Closed once all rows are grouped, before any object is built.
        ds.close();
        if (entryRows.isEmpty()) {
            return;
        }
        List<DynamicObject> saveRelations = new ArrayList<>(entryRows.size());
        for (Map.Entry<Long, List<Row>> entry : entryRows.entrySet()) {
            // All rows in a group share one target entry, so the header values are taken from the
            // first row.
            Row first = entry.getValue().get(0);
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(BILL_SN_RELATION);
            for (String column : CARRY_HEAD_COLUMNS) {
                relation.set(column, first.get(column));
            }
            // Material and unit are set through their id properties, because the rows hold ids.
            relation.set("material_id", first.get("material"));
            relation.set("unit_id", first.get("unit"));
            DynamicObjectCollection snEntries = relation.getDynamicObjectCollection("entryentity");
            // Used to skip a serial number already added for this target entry.
            Set<String> snNumbers = new HashSet<>(entry.getValue().size());
            for (Row row : entry.getValue()) {
                // a number carried from two source rows is kept once
                if (!snNumbers.add(row.getString("snnumber"))) {
                    continue;
                }
                DynamicObject snEntry = snEntries.addNew();
                // seq counts from 1 in the order rows are added, because size is read after
                // addNew.
                snEntry.set("seq", snEntries.size());
                snEntry.set("snnumber", row.getString("snnumber"));
                snEntry.set("imei", row.getString("imei"));
                snEntry.set("meid", row.getString("meid"));
                snEntry.set("invorg_id", row.get("invorg"));
                snEntry.set("handlestatus", "A");
                snEntry.set("remark", row.getString("remark"));
                snEntry.set("snmainfileid_id", row.get("snmainfileid"));
            }
            saveRelations.add(relation);
        }
        // All relations are saved in one call.
        if (!saveRelations.isEmpty()) {
            SaveServiceHelper.save(saveRelations.toArray(new DynamicObject[0]));
        }
    }

    private static DataSet getCarryDataSet(Map<String, List<DynamicObject>> entries, String billType,
        QFilter relationFilter, QFilter mainFileFilter, QFilter trackFilter) {
        // The builder uses the carry row meta, so every append must follow CARRY_COLUMNS.
        DataSetBuilder builder = Algo.create(BillSNRelationHelper.class.getName())
            .createDataSetBuilder(carryRowMeta());
        for (Map.Entry<String, List<DynamicObject>> billEntries : entries.entrySet()) {
            // billId.entryKey.materialKey
            String[] keys = billEntries.getKey().split("\\.");
            String entryKey = keys[1];
            // One mapper is used per bill type and entry key, for the unit and base quantity keys.
            BillFieldMapper mapper = BillFieldMapperFactory.getBillFieldMapper(billType, entryKey);
            addCarryRows(builder, billType, Long.valueOf(keys[0]), entryKey, keys[2], mapper,
                billEntries.getValue(), relationFilter, mainFileFilter, trackFilter);
        }
        return builder.build();
    }

    /**
     * Builds the row meta from the two parallel arrays.
     */
    private static RowMeta carryRowMeta() {
        Field[] fields = new Field[CARRY_COLUMNS.length];
        for (int i = 0; i < CARRY_COLUMNS.length; i++) {
            fields[i] = new Field(CARRY_COLUMNS[i], CARRY_TYPES[i]);
        }
        return new RowMeta(fields);
    }

    /**
     * Adds the carried serial numbers of the target entry rows to the builder. The filters are null
     * when the whole upstream relation is carried.
     */
    private static void addCarryRows(DataSetBuilder builder, String billType, Long billId, String entryKey,
        String materialKey, BillFieldMapper mapper, Collection<DynamicObject> targetEntries, QFilter relationFilter,
        QFilter mainFileFilter, QFilter trackFilter) {
        // No target rows means nothing to append.
        if (targetEntries == null || targetEntries.isEmpty()) {
            return;
        }
        // Target rows are keyed by primary key, cast to Long; a repeated id keeps only the last
        // row.
        Map<Long, DynamicObject> targetEntryMap = new LinkedHashMap<>(targetEntries.size());
        for (DynamicObject targetEntry : targetEntries) {
            targetEntryMap.put((Long)targetEntry.getPkValue(), targetEntry);
        }
        Long[] entryIds = targetEntryMap.keySet().toArray(new Long[0]);
        // Every entry belongs to the same bill, so the bill id array repeats billId once per entry
        // id.
        Long[] billIds = new Long[entryIds.length];
        Arrays.fill(billIds, billId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", "true");
        List<BFRow> links = BFTrackerServiceHelper.loadSourceRowIds(billType, entryKey, billIds, entryIds, option);
        // source bill type and entry key -> source entry row id -> its target rows
        Map<String, Map<Long, List<Long>>> sourceTargets = new LinkedHashMap<>();
        // Links are grouped by "billType.entryKey" of the source, then by source entry id; a
        // source row linked to several target rows lists all of them.
        for (BFRow link : links) {
            BFRowId sId = link.getSId();
            sourceTargets.computeIfAbsent(sId.getBillType() + "." + sId.getEntryKey(), k -> new LinkedHashMap<>())
                .computeIfAbsent(sId.getEntryId(), k -> new ArrayList<>()).add(link.getId().getEntryId());
        }
        for (Map.Entry<String, Map<Long, List<Long>>> source : sourceTargets.entrySet()) {
            // Splits the key built above back into bill type and entry key.
            String[] sourceKeys = source.getKey().split("\\.");
            String srcBillType = sourceKeys[0];
            String srcEntryKey = sourceKeys[1];
            // Source relations are matched by source bill type, entry key and the linked source
            // entry ids.
            QFilter filter = new QFilter("billtype", "=", srcBillType).and("entrykey", "=", srcEntryKey)
                .and("entryid", "in", source.getValue().keySet());
            // The carrying config's range filter is added only when present.
            if (relationFilter != null) {
                filter.and(relationFilter);
            }
            DynamicObjectCollection srcRelations = QueryServiceHelper.query(BILL_SN_RELATION,
                "billid,entryid,material,unit,qty,entryentity.snnumber as snnumber,entryentity.imei as imei,"
                    + "entryentity.meid as meid,entryentity.invorg as invorg,entryentity.remark as remark,"
                    + "entryentity.snmainfileid as snmainfileid",
                filter.toArray());
            // Null means no master file or track restriction applies.
            Set<String> allowNumbers = getAllowSnNumbers(srcRelations, mainFileFilter, trackFilter);
            // Read once per source bill type and entry key, not once per serial number.
            Object[] srcConfig = getSrcConfigAttrs(srcBillType, srcEntryKey);
            for (DynamicObject srcRelation : srcRelations) {
                String snNumber = srcRelation.getString("snnumber");
                // Blank serial numbers are never carried, and when allowNumbers is null every
                // other number passes.
                if (snNumber == null || snNumber.trim().isEmpty()
                    || allowNumbers != null && !allowNumbers.contains(snNumber)) {
                    continue;
                }
                // A source serial number is appended once for each target row linked to its source
                // row.
                for (Long targetEntryId : source.getValue().get(srcRelation.getLong("entryid"))) {
                    DynamicObject targetEntry = targetEntryMap.get(targetEntryId);
                    // Material and unit come from the target row and fall back to the source
                    // relation when the target's value is null or 0.
                    Object material = idOf(targetEntry, materialKey);
                    Object unit = idOf(targetEntry, mapper.getUniKeyt());
                    // The target row's base quantity is used when its mapper key exists on the
                    // row; otherwise the source relation's quantity is used.
                    Object qty = targetEntry.containsProperty(mapper.getBaseQtyKey())
                        ? targetEntry.getBigDecimal(mapper.getBaseQtyKey()) : srcRelation.getBigDecimal("qty");
                    // Values are appended in CARRY_COLUMNS order, with the source config
                    // attributes in the srcisreq, srcisoccupymove and srcinvflu slots.
                    builder.append(billType, billId, entryKey, targetEntryId,
                        material == null ? idOf(srcRelation, "material") : material,
                        unit == null ? idOf(srcRelation, "unit") : unit, qty, srcBillType,
                        srcRelation.getLong("billid"), srcEntryKey, srcRelation.getLong("entryid"), srcConfig[0],
                        srcConfig[1], srcConfig[2], snNumber, srcRelation.getString("imei"),
                        srcRelation.getString("meid"), idOf(srcRelation, "invorg"), srcRelation.getString("remark"),
                        idOf(srcRelation, "snmainfileid"));
                }
            }
        }
    }

    /**
     * The serial numbers the master file and track filters let through, or null when neither
     * filter is set.
     */
    private static Set<String> getAllowSnNumbers(DynamicObjectCollection srcRelations, QFilter mainFileFilter,
        QFilter trackFilter) {
        // Null lets every number through, unlike an empty set, which lets none through.
        if (mainFileFilter == null && trackFilter == null) {
            return null;
        }
        Set<String> snNumbers = new HashSet<>(srcRelations.size());
        for (DynamicObject srcRelation : srcRelations) {
            snNumbers.add(srcRelation.getString("snnumber"));
        }
        // Candidates are the serial numbers of these source relations only.
        QFilter filter = new QFilter("number", "in", snNumbers);
        if (mainFileFilter != null) {
            filter.and(mainFileFilter);
        }
        if (trackFilter != null) {
            Set<Long> trackIds = new HashSet<>();
            Set<Long> mainFileIds = new HashSet<>();
            // Tracks are read by trackFilter alone, not narrowed to the candidate numbers.
            for (DynamicObject track : QueryServiceHelper.query(SN_MOVE_TRACK, "id,snmainfile",
                trackFilter.toArray())) {
                trackIds.add(track.getLong("id"));
                // 非0为旧轨迹，轨迹上记录了序列号主档
                if (track.getLong("snmainfile") != 0L) {
                    mainFileIds.add(track.getLong("snmainfile"));
                }
            }
            // Tracks that hold no master file reach their master files through bd_snmovetrack_rel.
            if (!trackIds.isEmpty()) {
                for (DynamicObject trackRel : QueryServiceHelper.query("bd_snmovetrack_rel", "snmainfileid",
                    new QFilter("trackid", "in", trackIds).toArray())) {
                    mainFileIds.add(trackRel.getLong("snmainfileid"));
                }
            }
            // A master file passes only if one of the matching tracks reaches it, directly or
            // through a rel row.
            filter.and("id", "in", mainFileIds);
        }
        // Holds the numbers of master files that pass every filter.
        Set<String> allowNumbers = new HashSet<>(snNumbers.size());
        for (DynamicObject mainFile : QueryServiceHelper.query(SN_MAIN_FILE, "number", filter.toArray())) {
            allowNumbers.add(mainFile.getString("number"));
        }
        return allowNumbers;
    }

    /**
     * srcisreq, srcisoccupymove and srcinvflu of the carried rows: the source entry's serial number
     * config (仅占用序列号, 占用移动, 库存变化).
     */
    private static Object[] getSrcConfigAttrs(String srcBillType, String srcEntryKey) {
        // When several configs exist, only the first one returned is used.
        Collection<DynamicObject> configs = SNBillConfigHelper.getSNBillConfig(srcBillType, srcEntryKey);
        if (configs.isEmpty()) {
            // Defaults when the source entry has no serial config: not required, no occupy move,
            // blank fluctuation.
            return new Object[] {Boolean.FALSE, Boolean.FALSE, " "};
        }
        DynamicObject config = configs.iterator().next();
        return new Object[] {config.getBoolean("snreqbill"), config.getBoolean("occupymove"),
            config.getString("invflu")};
    }

    /**
     * The id of a reference value (or the value itself when the query gives the id); null when the
     * row has no such field or it is empty.
     */
    private static Object idOf(DynamicObject row, String key) {
        // A null key, such as an unmapped unit key, or a property missing from the row gives null.
        if (key == null || !row.containsProperty(key)) {
            return null;
        }
        Object value = row.get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        // An id of 0 counts as empty, so callers fall back to the other row's value.
        if (value == null || value instanceof Number && ((Number)value).longValue() == 0L) {
            return null;
        }
        return value;
    }

    /**
     * 根据序列号主档的最终审核轨迹更新主档的当前库存组织、仓库、仓位。
     * <p>
     * Master files without a final audit trail get their current position cleared.
     */
    public static void updSnMainByTrack(Collection<Long> snMainIds) {
        // No ids means no query and no update.
        if (snMainIds == null || snMainIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(snMainIds);
        // Each batch is queried and updated before the next one starts.
        for (int start = 0; start < ids.size(); start += BATCH_SIZE) {
            List<Long> batchIds = ids.subList(start, Math.min(start + BATCH_SIZE, ids.size()));
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Left joins return a row even for a master file without a final audit trail, so its
            // position columns come back null and are written as 0.
            sqlBuilder.append("select ts.fid as mainfileid,tsm_f.fkeeporgid as cur_orgid,"
                + "tsm_f.fwarehouseid as cur_warehouseid,tsm_f.flocationid as cur_locationid"
                + " from t_bd_snmainfile ts left join t_bd_snmovetrack_rel tsr on ts.ffinalaudittrailid = tsr.fid"
                + " left join t_bd_snmovetrack tsm_f on tsr.ftrackid = tsm_f.fid where ")
                .appendIn("ts.fid", batchIds.toArray());
            // Current org, warehouse and location per master file id.
            Map<Long, Object[]> curInfos = new HashMap<>(batchIds.size());
            try (DataSet ds = DB.queryDataSet(BillSNRelationHelper.class.getName(), DBRoute.of("sys"), sqlBuilder)) {
                for (Row row : ds) {
                    curInfos.put(row.getLong("mainfileid"), new Object[] {nullToZero(row.getLong("cur_orgid")),
                        nullToZero(row.getLong("cur_warehouseid")), nullToZero(row.getLong("cur_locationid"))});
                }
            }
            // Parameter order follows the update: org, warehouse, location, then the master file
            // id.
            List<Object[]> params = new ArrayList<>(curInfos.size());
            for (Map.Entry<Long, Object[]> curInfo : curInfos.entrySet()) {
                Object[] cur = curInfo.getValue();
                params.add(new Object[] {cur[0], cur[1], cur[2], curInfo.getKey()});
            }
            if (!params.isEmpty()) {
                // Runs one batch update per round of up to BATCH_SIZE master files.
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
        // Only billtype and newbillIds are read from the param.
        String billtype = param.getString("billtype");
        Set<Long> billIds = (Set<Long>)param.get("newbillIds");
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Deletes the tracks of these bills of the given bill type.
        SerialNumberDeletor.execDeleteByBills(billtype, billIds);
    }

    /**
     * Maps a null id to 0L, the value written for a missing position.
     */
    private static Long nullToZero(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }
}
