/*
 * Tracks serial numbers for the bill entries of one configured bill type and entry. Building the
 * operator reads the serial configuration, skips bills already handled earlier in the same call
 * chain, queries the matching entries and keeps only those whose material has serial numbers
 * enabled. operateExec then runs the steps named by the operation's configured service codes.
 * These steps write serial master files (t_bd_snmainfile), movement-track headers
 * (t_bd_snmovetrack) and their per-serial relations (t_bd_snmovetrack_rel), using batched SQL.
 * updateBillSnRelStatus moves the bill-to-serial relation entries to the matching handle status.
 * Both public calls depend on the state that construction prepares. The shared hasHandleBillMap is
 * changed in place, so later operators built with the same map skip bills this one has processed.
 */
package kd.scmc.sbs.business.sn.biz;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.util.BalQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusValidateHelper;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 序列号处理
 *
 */
public class SerialNumberOperator implements Serializable {
    /**
     * Used only to log failures while writing saved master-file values back during unaudit; those
     * failures are swallowed so the rest of the unaudit still runs.
     */
    private static final Log logger = LogFactory.getLog(SerialNumberOperator.class);
    /**
     * 存储序列号唯一控制策略的维度别标识字段
     */
    private static String DIM_PRE = "dim";

    /**
     * Columns requested from BalQuery in getInvaccMap: "id" becomes the inventory account id
     * stored on the track, and "baseqty" is only used to drop non-positive balance rows.
     */
    private static List<String> balCols = Arrays.asList("id", "baseqty");

    /**
     * Serial-number configuration record that every column name, mapping and flag below is read
     * from during buildOperator.
     */
    private DynamicObject cfg;

    /**
     * 需要处理序列号的单据id
     */
    private List<Long> billIds;

    /**
     * Operation name used to pick the per-operation attributes (service codes, requirement-bill
     * flag, occupy-move flag, stock fluctuation) out of the configuration.
     */
    private String operate;

    /**
     * 已经处理过序列号单据id记录
     */
    private Map<String, Set<Long>> hasHandleBillMap;
    /**
     * Handled-bill set for this entry type; when the shared map already has one, this is that same
     * set instance, so ids added here are immediately visible to other operators using the map.
     */
    private Set<Long> hasHandleBillIds;

    /**
     * 待处理序列号的单据id记录
     */
    private Set<Long> handleBillIds;
    /**
     * Array form of handleBillIds, taken after entries are filtered, for the SqlBuilder IN
     * clauses; it stays null when the entry query returns nothing, which is harmless because every
     * caller first checks billentriesMap.
     */
    private Object[] handleBillIdsArray;

    /**
     * 配置里的信息
     */
    private Long masterfiletypeid;
    private String billtype;
    private String entrytype;
    /**
     * Full property path of the configured entry on the bill (for example the entry name used as
     * prefix), from which entrypathId and seqcol are derived.
     */
    private String entrypath;
    private String entrypathId;
    private boolean allowsplit;
    /**
     * Entry row-number column; its value becomes entrylineseq, which is used in error messages and
     * mutex rows, and rows without it are dropped from the serial dataset.
     */
    private String seqcol;
    private String materialcol;
    private String materialmastercol;
    private String invorgcol;
    private String lotnumcol;
    /**
     * Entry quantity column whose absolute values are summed into allbaseqty to size the batched
     * id generation.
     */
    private String snbaseqtycol;

    /**
     * 需要创建idnum数量
     */
    private int allbaseqty = 0;

    /**
     * Per-operation attributes read by key: "snreqbill", "snservices", "occupymove", "invflu" and
     * the inventory-counter settings passed to SNBillConfigHelper.
     */
    private Map<String, Object> opeAttrMap;
    /**
     * Master-file target field to bill source column; insertion order is kept because the insert
     * SQL columns and the parameter values are both produced by iterating this map.
     */
    private LinkedHashMap<String, String> snmainfMaps;
    /**
     * Track-header target field to bill source column, iterated in the same order for the track
     * insert SQL, update SQL and their parameters.
     */
    private LinkedHashMap<String, String> trackMaps;
    /**
     * Field mapping rows (snmainfilecol, snmovetrackrelcol, billsnrelationcol, updatemainfile,
     * updateway) that copy bill relation values onto track relations and optionally onto master
     * files.
     */
    private List<DynamicObject> snEnterLists = new ArrayList<>();
    /**
     * 需要更新到序列号主档的字段
     */
    private List<DynamicObject> mainFileUpdate = new ArrayList<>();

    /**
     * 需要更新到序列号异动轨迹的字段
     */
    private List<DynamicObject> trackUpdate = new ArrayList<>();

    /**
     * Uniqueness dimensions for serial numbers; code "1" adds an organisation condition and code
     * "3" a lot condition when relation rows are matched to existing master files.
     */
    private Set<String> snUnqctrl;

    /**
     * Extra uniqueness dimensions keyed by sequence; each value map supplies "id" (dimension item)
     * and "relcolumn" (relation column holding the dimension number).
     */
    private Map<Integer, Map<String, Object>> dims;
    /**
     * Master-file field to relation column read directly from the relation entry; any field listed
     * here is removed from snmainfMaps so it is not written twice.
     */
    private LinkedHashMap<String, String> snmainfExtRelMaps = new LinkedHashMap<>();
    /**
     * Track-relation field to relation column, written on every new or updated relation row during
     * submit.
     */
    private LinkedHashMap<String, String> trackExtRelMaps = new LinkedHashMap<>();
    /**
     * True when the operation is configured as a requirement-bill operation; it switches the
     * track/master-file query shape and suppresses several master-file writes during audit.
     */
    private boolean isreqbill;
    /**
     * Entry id to the queried entry row; empty means there is nothing to do and both public
     * methods return at once.
     */
    private Map<Long, DynamicObject> billentriesMap;
    /**
     * Entry id to its requirement-source attributes, filled recursively only when service "2" or
     * "4" is configured; getRollBackReqBillMap reads it and so relies on that order.
     */
    private Map<Long, Map<String, Object>> reqbillMap;

    /**
     * Alias prefix for track-relation columns in the track/master-file query, so a relation value
     * and a master-file value of the same field name can coexist in one row.
     */
    private static final String TRACK_TAG = "t_";
    /**
     * Alias prefix for master-file columns in the same query; the audit and unaudit value
     * calculations read rows with this prefix.
     */
    private static final String MAINFILE_TAG = "m_";

    /**
     * 序列号配置分录数据布局
     */
    private String layoutType;

    /**
     * Relation-entity properties keyed by field name; getColScale reads the decimal scale from
     * here when rounding accumulated values.
     */
    private Map<String, IDataEntityProperty> billRelationProperties;

    /**
     * 序号服务未配置匹配条件的序列号主档回写字段
     */
    private LinkedHashMap<String, String> snMainFileNoConditionMap;

    /**
     * 构造操作对象，并依据单据信息集合处理好单据信息
     * 
     * @param cfg 序列号配置单
     * @param billIds 需要处理序列号的单据id集合
     * @param operate 操作名
     * @param hasHandleBillMap 从上一次调用接口起，所有已经调用接口处理过的单据id信息
     */
    @SdkDeprecated
    public static SerialNumberOperator build(DynamicObject cfg, List<Long> billIds, String operate,
        Map<String, Set<Long>> hasHandleBillMap) {
        // Construction is not cheap: it runs the full configuration load and entry query
        // immediately.
        return new SerialNumberOperator(cfg, billIds, operate, hasHandleBillMap);
    }

    /**
     * Keeps its arguments and then prepares all derived state; hasHandleBillMap is kept by
     * reference and updated in place.
     */
    private SerialNumberOperator(DynamicObject cfg, List<Long> billIds, String operate,
        Map<String, Set<Long>> hasHandleBillMap) {
        this.cfg = cfg;
        this.billIds = billIds;
        this.operate = operate;
        this.hasHandleBillMap = hasHandleBillMap;
        // Must run before any other method, since every field below is filled here.
        buildOperator();
    }

    /**
     * 检核单据，并依据单据信息集合处理好单据信息
     */
    private void buildOperator() {
        // 获取配置里的信息

        masterfiletypeid = this.cfg.getDynamicObject("masterfiletype").getLong("id");

        // The source bill's entity number, used both as the query entity and as the bill type
        // written to master files, tracks and relation filters.
        billtype = this.cfg.getDynamicObject("srcbillobj").getString("number");
        entrytype = cfg.getString("srcbillentry");
        // Resolves the entry's property path on the bill; entrypathId appends ".id" so each
        // queried row carries its entry id.
        entrypath = SNBillConfigHelper.getEntryPath(billtype, entrytype);
        entrypathId = entrypath + ".id";
        allowsplit = this.cfg.getBoolean("allowsplit");
        opeAttrMap = SNBillConfigHelper.getCfgOpeAttrMap(cfg, operate);
        // Cast assumes the attribute map always contains "snreqbill".
        isreqbill = (Boolean)opeAttrMap.get("snreqbill");
        seqcol = entrypath + ".seq";
        materialcol = SNBillConfigHelper.getMaterialCol(cfg);
        materialmastercol = SNBillConfigHelper.getMaterialMasterCol(cfg);

        // Falls back to the material's master id path when only the inventory material column is
        // configured; for example "entry.material" becomes "entry.material.masterid".
        if (StringUtils.isNotEmpty(materialcol) && StringUtils.isEmpty(materialmastercol)) {
            materialmastercol = materialcol + ".masterid";
        }
        invorgcol = SNBillConfigHelper.getInvOrgSrcCol(cfg);
        lotnumcol = SNBillConfigHelper.getLotNumSrcCol(cfg);
        snbaseqtycol = SNBillConfigHelper.getSnBaseqtyCol(cfg);
        // getOrDefault returns the shared set when one exists; a fresh set is stored in the shared
        // map only later, and only if the entry query returned rows.
        hasHandleBillIds = hasHandleBillMap.getOrDefault(entrytype, new HashSet<>(billIds.size()));
        handleBillIds = new HashSet<>(billIds);
        // 需要处理序列号的单据id为全部单据id排除已经处理过的单据id
        handleBillIds.removeAll(hasHandleBillIds);

        // Reached when every bill was already handled (for example billIds [1,2,3] with {1,2,3}
        // already recorded); the remaining configuration is not loaded, so no other method may
        // touch it without first checking billentriesMap.
        if (handleBillIds.isEmpty()) {
            billentriesMap = Collections.emptyMap();
            return;
        }
        // From here on the configuration and mappings are loaded; snEnterLists must be set before
        // getSnMainfAndTrackMaps, which splits those mappings into mainFileUpdate and trackUpdate.
        snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
        dims = SNBillConfigHelper.getSndims();
        snEnterLists = SNBillConfigHelper.getSnEnterMaps(cfg);
        getSnMainfAndTrackMaps();

        billRelationProperties = SNBillConfigHelper.getBillRelationProperties(cfg);
        // Entity name of the bill-serial relation layout, queried for relation rows, requirement
        // sources and track-update relation data.
        layoutType = SNBillConfigHelper.getLayoutType(cfg);
        // 根据序列号配置信息获取单据筛选条件
        QFilter filter = buildBillFilter();
        // 根据序列号配置获取查询单据的字段信息
        String billSelectProps = buildBillSelectProps();
        // 查询单据数据集合
        DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
        // One row per entry, so an entry id identifies its row; the map is filled only with
        // entries that pass the serial check below.
        billentriesMap = new HashMap<>(billentries.size());
        // handleBillIds is rebuilt from the rows that survive filtering, so bills removed by the
        // configured filter or by a disabled serial flag drop out of every later SQL IN clause.
        if (billentries != null && billentries.size() > 0) {
            // 清空待处理单据信息
            handleBillIds.clear();
            // 遍历单据分录
            for (DynamicObject billentry : billentries) {
                Long billId = billentry.getLong("id");
                // allbaseqty is incremented before the serial check, so it counts skipped entries
                // too; for quantities 3 and -2 it grows by 5. It only sizes the batch of
                // pre-generated ids, and shortfalls fall back to single ids.
                Long entryId = billentry.getLong(entrypathId);
                // 累计实际需要生成序号的数量
                this.allbaseqty += Math.abs(billentry.getInt(snbaseqtycol));
                boolean enableSerial = false;
                // 通过查询物料库存信息，判断物料是否启用序列号
                if (StringUtils.isNotEmpty(materialcol)) {
                    // With an inventory material column the row already holds the inventory-info
                    // id, so an exists query with enableserial = true decides the flag.
                    Long materialInvId = billentry.getLong(materialcol);
                    QFilter invInfoFilter =
                        new QFilter("id", "=", materialInvId).and("enableserial", "=", Boolean.TRUE);
                    enableSerial = QueryServiceHelper.exists("bd_materialinventoryinfo", invInfoFilter.toArray());
                } else {
                    // Otherwise the inventory info is looked up from master material and inventory
                    // organisation; no info found leaves serial tracking disabled.
                    Long materialMasterId = billentry.getLong(materialmastercol);
                    long invOrgId = billentry.getLong(invorgcol);
                    DynamicObject materialInvInfo = SNBillConfigHelper.getMaterialInvInfo(materialMasterId, invOrgId);
                    if (materialInvInfo != null) {
                        enableSerial = materialInvInfo.getBoolean("enableserial");
                    }
                }
                // 存在未启用序列号的单据，过滤掉该单据
                if (!enableSerial) {
                    // Skipped entries are neither recorded as handled nor kept, so a later call
                    // may still process their bill.
                    continue;
                }
                // 将单据id插入待处理单据id集合
                hasHandleBillIds.add(billId);
                // Bills are recorded as handled per entry that passes, so a bill counts as handled
                // once any of its entries has serials enabled.
                handleBillIds.add(billId);
                // 根据单据分录id，获取该单据分录的DynamicObject
                billentriesMap.put(entryId, billentry);
            }
            // 将处理过的单据id集合添加到已经处理的单据id集合中
            if (!hasHandleBillMap.containsKey(entrytype)) {
                // Only a newly created set needs storing; an existing one is the same instance and
                // already holds the additions.
                hasHandleBillMap.put(entrytype, hasHandleBillIds);
            }
            // Taken after the loop, so the array reflects the filtered bill ids.
            this.handleBillIdsArray = this.handleBillIds.toArray();
        }
    }

    /**
     * 获取单据筛选条件
     *
     * @return 单据筛选条件
     */
    private QFilter buildBillFilter() {
        // The filter starts from the unhandled bill ids; with an inventory material column it also
        // filters on the serial flag in the query, before the per-row check runs.
        QFilter filter = new QFilter("id", "in", handleBillIds);
        if (StringUtils.isNotEmpty(materialcol)) {
            filter.and(materialcol + ".enableserial", "=", Boolean.TRUE);
        }

        // The configured bill filter is parsed against the bill type and ANDed in only when
        // present.
        QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
        if (cfgFilter != null) {
            filter.and(cfgFilter);
        }
        return filter;
    }

    /**
     * 获取查询单据信息的查询字段语句（该语句是为了查询数据库）
     *
     * @return 查询字段语句（该语句是为了查询数据库）
     */
    private String buildBillSelectProps() {
        // 初始化查询字段语句变量
        StringBuilder selectPropsBuilder = new StringBuilder("id");
        // 添加单据分录id查询字段
        selectPropsBuilder.append(',').append(entrypathId);
        // A set removes columns shared by several mappings (for example the same source column
        // mapped to both master file and track), so the select list names each column once; the
        // extra 6 covers the fixed columns.
        Set<String> selectSourceCols = new HashSet<>(snmainfMaps.size() + trackMaps.size() + 6);
        selectSourceCols.add(seqcol);
        // 添加单据编号查询字段
        selectSourceCols.add("billno");
        if (StringUtils.isNotEmpty(materialcol)) {
            // 添加物料字段id查询字段
            selectSourceCols.add(materialcol);
        }
        if (StringUtils.isNotEmpty(materialmastercol)) {
            // 添加物料字段id查询字段
            selectSourceCols.add(materialmastercol);
        }
        // 添加物料组织字段id查询字段
        selectSourceCols.add(invorgcol);
        // Batch number is selected only when a lot column is configured; getBillSNDataSet then
        // reads it under the same condition.
        if (!lotnumcol.isEmpty()) {
            // 添加批号字段id查询字段
            selectSourceCols.add(lotnumcol);
        }

        // Set order is not fixed, which is acceptable because every later read takes values by
        // column name.
        selectSourceCols.add(snbaseqtycol);
        if (snmainfMaps.size() > 0) {
            selectSourceCols.addAll(snmainfMaps.values());
        }
        if (trackMaps.size() > 0) {
            selectSourceCols.addAll(trackMaps.values());
        }
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
        return selectPropsBuilder.toString();
    }

    /**
     * 处理序列号
     */
    @SdkDeprecated
    public void operateExec() {
        // Nothing was found in buildOperator, including when all bills were already handled.
        if (billentriesMap.isEmpty()) {
            return;
        }
        // Service codes for this operation; several can be set and run in this order: "5", "6",
        // requirement-source loading, "1", "2", "3", "4".
        List<String> snServicesList = (List<String>)opeAttrMap.get("snservices");
        // Moves occupation fields of master files held by these bills into the release fields and
        // frees the master files.
        if (snServicesList.contains("5")) {
            snRelease();
        }
        // Restores occupation from the release fields for master files released by these bills and
        // not currently occupied.
        if (snServicesList.contains("6")) {
            snUnRelease();
        }
        // The requirement-source chain is loaded before unsubmit or unaudit, since
        // getRollBackReqBillMap reads reqbillMap and would fail if it were still null.
        if (snServicesList.contains("2") || snServicesList.contains("4")) {
            reqbillMap = new HashMap<>();
            fillReqBillMap(billentriesMap.keySet(), reqbillMap);
        }

        // Submit per the code's comment: old-style tracks are cleared, track headers are created
        // or refreshed so entryTrackMap holds a track id per entry, then the mutex check and the
        // main write run.
        if (snServicesList.contains("1")) {
            // 提交
            SerialNumberOldOperator.clearOldmovetrack(handleBillIds);
            // Headers must exist first because each relation inserted in operateSNDataSubmit needs
            // its entry's track id.
            Map<Long, Long> entryTrackMap = refreshSnmoveTrack();
            Set<Long> mutexIds = null;
            // A DataSet can be iterated only once, so the mutex check uses its own query and a
            // fresh dataset is built for the occupy check and the write.
            try (DataSet serialNumberDataset = this.getBillSNDataSet();) {
                mutexIds = checkMutex(serialNumberDataset);
            }
            // The finally block deletes this run's mutex rows whether the write succeeds or
            // throws, so competing operations are unblocked immediately rather than after the
            // ten-minute timeout.
            try {
                try (DataSet serialNumberDataset = this.getBillSNDataSet();) {
                    // The copy lets checkOccupy consume its rows while the original dataset is
                    // still available for operateSNDataSubmit.
                    try (DataSet dataSet = serialNumberDataset.copy()) {
                        // 被占用前的校验
                        checkOccupy(dataSet);
                        // 执行序列号相关逻辑
                        operateSNDataSubmit(serialNumberDataset, entryTrackMap);
                    }
                }
            } finally {
                // mutexIds may be null if checkMutex threw; removeMutex returns early on null, and
                // checkMutex already deleted its own rows before throwing.
                removeMutex(mutexIds);
            }
        }
        // Unsubmit per the code's comment: old-style tracks are handled first, then tracks still
        // in status "B" are read with their relation counts so master files created by these
        // entries can be deleted.
        if (snServicesList.contains("2")) {
            // 反提交处理对应旧的数据
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap,
                materialmastercol, "2", opeAttrMap).handleOldmovetrack();

            // Arguments select status "B", no maxrelid, with trackercounter, which
            // operateSNDataUnHandle needs to decide deletion.
            try (DataSet serialNumberDataSet = this.getSNTrackAndMainfDataSet("B", false, true);) {
                operateSNDataUnHandle(serialNumberDataSet, "2");
            }
        }
        // Audit per the code's comment: tracks in status "B" are read without counters and turned
        // into audited tracks.
        if (snServicesList.contains("3")) {
            // 审核处理对应旧的异动
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap,
                materialmastercol, "3", opeAttrMap).handleOldmovetrack();
            Map<String, Object> balanceinfo = SNBillConfigHelper.getBalanceInfo(cfg);
            // A single space stands for "no balance type" when the configuration has no balance
            // info; the same value is written to the track.
            String balancetype = " ";
            if (balanceinfo != null) {
                balancetype = (String)balanceinfo.get("balancetype");
            }
            // Entry id to inventory account id from balances updated by these bills; empty when
            // there is no balance info.
            Map<Long, Long> invaccMap = getInvaccMap(balanceinfo);
            try (DataSet serialNumberDataSet = this.getSNTrackAndMainfDataSet("B", false, false);) {
                operateSNDataAudit(serialNumberDataSet, invaccMap, balancetype);
            }
        }
        // Unaudit per the code's comment: tracks in status "C" are read with maxrelid and counters
        // so previous values can be restored.
        if (snServicesList.contains("4")) {
            // 反审核处理对应旧的异动
            new SerialNumberOldOperator(billtype, entrytype, entrypath, handleBillIds, billentriesMap,
                materialmastercol, "4", opeAttrMap).handleOldmovetrack();
            // Status "C" with isunaudit true adds maxrelid, the previous audited relation used to
            // roll master-file values back.
            try (DataSet serialNumberDataSet = this.getSNTrackAndMainfDataSet("C", true, true);) {
                operateSNDataUnHandle(serialNumberDataSet, "4");
            }
        }
    }

    /**
     * 序列号解除占用
     */
    private void snUnRelease() {
        // Status depends on the configured stock fluctuation: "1" sets "A", any other value sets
        // "C".
        String invFlu = this.cfg.getString("invflu");
        // 数据状态
        String status = "1".equals(invFlu) ? "A" : "C";
        // Only master files released by these bills and not re-occupied since (occupybillid 0) are
        // restored.
        QFilter filter = new QFilter("releasebillid", "in", this.handleBillIds);
        filter.and("occupybillid", "=", 0L);
        // Every field changed below must be in this select string, because only the loaded
        // properties are saved by the update.
        DynamicObject[] snMainFiles = BusinessDataServiceHelper.load("bd_snmainfile",
            "snstatus,sbillinvfluctuation,occupybillid,sourcebilltype,occupybilltype,releasebillid,sourcebillentrytype,sourcebillentryid,occupybillentrytype,occupybillentryid,increaseInvCounter,substractinvcounter,traincreaseinvcounter,trasubstractinvcounter,releasebilltype,releaseentrytype,releasebilleid",
            filter.toArray());

        // Release fields become both source and occupation fields, then release fields are blanked
        // with a single space or 0 as elsewhere in this code.
        for (DynamicObject snMainFile : snMainFiles) {
            Object releaseBillId = snMainFile.get("releasebillid");
            Object releaseBillType = snMainFile.get("releasebilltype");
            Object releaseEntryType = snMainFile.get("releaseentrytype");
            Object releaseBillEid = snMainFile.get("releasebilleid");
            snMainFile.set("snstatus", status);
            snMainFile.set("sourcebilltype", releaseBillType);
            snMainFile.set("occupybilltype", releaseBillType);
            snMainFile.set("occupybillid", releaseBillId);
            snMainFile.set("sourcebillentrytype", releaseEntryType);
            snMainFile.set("sourcebillentryid", releaseBillEid);
            snMainFile.set("occupybillentrytype", releaseEntryType);
            snMainFile.set("occupybillentryid", releaseBillEid);
            snMainFile.set("releasebillid", 0L);
            snMainFile.set("releasebilltype", " ");
            snMainFile.set("releaseentrytype", " ");
            snMainFile.set("releasebilleid", 0L);
        }
        // One update call saves every modified master file.
        SaveServiceHelper.update(snMainFiles);
    }

    /**
     * 序列号占用处理
     */
    private void snRelease() {
        // Selects every master file currently occupied by one of these bills.
        QFilter filter = new QFilter("occupybillid", "in", this.handleBillIds);
        DynamicObject[] snMainFiles = BusinessDataServiceHelper.load("bd_snmainfile",
            "snstatus,sbillinvfluctuation,occupybillid,sourcebilltype,occupybilltype,releasebillid,sourcebillentrytype,sourcebillentryid,occupybillentrytype,occupybillentryid,increaseInvCounter,substractinvcounter,traincreaseinvcounter,trasubstractinvcounter,releasebilltype,releaseentrytype,releasebilleid",
            filter.toArray());

        // One helper instance is reused for all rows so its status cache is shared across the
        // loop.
        SNMainFileStatusCalHelper statusCal = new SNMainFileStatusCalHelper();

        for (DynamicObject snMainFile : snMainFiles) {
            // With the occupation gone, status is recomputed from the stock fluctuation and the
            // four inventory counters rather than set to a fixed value.
            String status = statusCal.calMainFileStatusWithCache(snMainFile.getString("sbillinvfluctuation"),
                snMainFile.getInt("increaseInvCounter"), snMainFile.getInt("substractinvcounter"),
                snMainFile.getInt("traincreaseinvcounter"), snMainFile.getInt("trasubstractinvcounter"));
            snMainFile.set("snstatus", status);
            // Current occupation is copied into the release fields before being cleared, so
            // snUnRelease can later restore exactly this occupier.
            snMainFile.set("releasebillid", snMainFile.get("occupybillid"));
            snMainFile.set("releasebilltype", snMainFile.get("occupybilltype"));
            snMainFile.set("releaseentrytype", snMainFile.get("occupybillentrytype"));
            snMainFile.set("releasebilleid", snMainFile.get("occupybillentryid"));

            // Occupation and source fields are blanked with " " for text and 0 for ids, the empty
            // markers the rest of this code tests with isEmpty.
            snMainFile.set("sourcebilltype", " ");
            snMainFile.set("occupybilltype", " ");
            snMainFile.set("occupybillid", 0L);
            snMainFile.set("sourcebillentrytype", " ");
            snMainFile.set("sourcebillentryid", 0L);
            snMainFile.set("occupybillentrytype", " ");
            snMainFile.set("occupybillentryid", 0L);
        }

        // Saves all modified master files in one update.
        SaveServiceHelper.update(snMainFiles);
    }

    /**
     * 更新序列号服务到单据状态
     */
    public void updateBillSnRelStatus() {
        // Shares the early exit of operateExec, so nothing changes for bills that were filtered
        // out or already handled.
        if (billentriesMap.isEmpty()) {
            return;
        }
        List<String> snServicesList = (List<String>)opeAttrMap.get("snservices");
        // Submit marks relation entries "B"; unsubmit and unaudit return them to "A".
        if (snServicesList.contains("1")) {
            updBillSnRelTo("B");
        }
        if (snServicesList.contains("2") || snServicesList.contains("4")) {
            updBillSnRelTo("A");
        }
    }

    /**
     * 被占用前的校验
     * 
     * @param dataSet 需要被校验的数据
     */
    private void checkOccupy(DataSet dataSet) {

        // These process-report and quality-inspection bill types skip the occupation check
        // completely.
        if ("sfc_processreportbill".equals(billtype) || "om_processreport".equals(billtype)
            || "qcpp_manuinspec".equals(billtype) || "qcpp_manubaddeal".equals(billtype)
            || "qcpp_manuinspecapply".equals(billtype) || "qcpp_urgentpass".equals(billtype)) {
            // 工序汇报单、质检相关单据不做该校验
            return;
        }
        // Conflicts from every row are collected so one exception reports all of them.
        StringBuilder msgBuilder = new StringBuilder();
        for (Row row : dataSet) {
            // 获取当前单据id
            Long billId = row.getLong("billid");
            // Entry id is passed to the validator together with the occupier's bill and entry to
            // judge the move.
            Long entryId = row.getLong("entryid");
            // 获取占用单据id
            Long occupyBillId = row.getLong("occupybillid");
            // 获取占用单据分录id
            Long occupyBillEntryId = row.getLong("occupybillentryid");

            // Only rows whose master file is occupied (both ids non-zero) by a different bill are
            // checked; an entry of the same bill occupying it is never an error here.
            if (occupyBillId != null && !occupyBillId.equals(0L) && occupyBillEntryId != null
                && !occupyBillEntryId.equals(0L) && !billId.equals(occupyBillId)) {
                // 当前单据不是占用单据，并且，该序号被占用
                if (SNMainFileStatusValidateHelper.checkOccupyMove(billId, this.billtype, entryId, this.entrytype,
                    occupyBillId, occupyBillEntryId)) {
                    // The validator's true result means the occupation blocks this bill; bill
                    // number, line and serial go into the message.
                    String billNo = row.getString("billno");
                    Integer seq = row.getInteger("entrylineseq");
                    String snNumber = row.getString("snnumber");
                    msgBuilder.append(getOccupyMsg(billNo, seq, snNumber));
                }
            }
        }

        // Throwing the business exception aborts the submit before any master file or relation is
        // written.
        if (msgBuilder.length() > 0) {
            throw new KDBizException(msgBuilder.toString());
        }
    }

    /**
     * 互斥控制
     * 
     * @param serialNumberDataset 单据序列号数据集
     * @return 互斥数据id
     */
    private Set<Long> checkMutex(DataSet serialNumberDataset) {
        // 清理超时的互斥数据
        removeTimeOutMutex();
        // 获取互斥数据
        List<DynamicObject> mutexList = new ArrayList<>();
        // Key is organisation, serial number and material master joined as text; organisation 100,
        // serial "SN01" and material 200 give "100SN01200". It also filters the wider query below.
        Set<String> mutexKeys = new HashSet<>();
        Set<String> snNumbers = new HashSet<>();
        Set<Long> invOrgIds = new HashSet<>();
        Set<Long> materialIds = new HashSet<>();
        ORM orm = ORM.create();
        Set<String> curBillNos = new HashSet<>();
        for (Row row : serialNumberDataset) {
            // Organisation falls back from the master file's to the relation's serial organisation
            // and then to the entry's, using the first non-empty value.
            Long invorgid = row.getLong("mfinvorg");
            if (isEmpty(invorgid)) {
                invorgid = row.getLong("sninvorg");
            }
            if (isEmpty(invorgid)) {
                invorgid = row.getLong("invorgid");
            }

            // Every row contributes to the IN lists even when its key is a duplicate, so the query
            // covers all keys.
            String snNumber = row.getString("snnumber");
            Long materialMasterId = row.getLong("materialmasterid");
            String billno = row.getString("billno");
            curBillNos.add(billno);

            // Only the first row per key creates a mutex record, so repeats of one serial inside
            // these bills do not conflict with each other.
            boolean notExist = mutexKeys.add(invorgid + snNumber + materialMasterId);
            if (notExist) {
                DynamicObject mutexInfo = orm.newDynamicObject("bd_snmutex");
                mutexInfo.set("invorg", invorgid);
                mutexInfo.set("snnumber", snNumber);
                mutexInfo.set("material", materialMasterId);
                mutexInfo.set("billno", billno);
                mutexInfo.set("entryseq", row.getInteger("entrylineseq"));
                mutexList.add(mutexInfo);
            }
            snNumbers.add(snNumber);
            invOrgIds.add(invorgid);
            materialIds.add(materialMasterId);
        }
        // 保存互斥信息
        Object[] savedMutexes;
        // Saved in a new transaction that commits at once, so concurrent operations can see these
        // rows even though the surrounding transaction is still open.
        try (TXHandle txHandle = TX.requiresNew()) {
            savedMutexes = SaveServiceHelper.save(mutexList.toArray(new DynamicObject[0]));
        }
        // Ids returned by the save are kept so exactly this run's rows can be deleted afterwards.
        Set<Long> addedMutexIds = new HashSet<>(savedMutexes.length);
        for (Object savedMutex : savedMutexes) {
            long mutexId = ((DynamicObject)savedMutex).getLong("id");
            addedMutexIds.add(mutexId);
        }
        // 获取与当前数据相关的互斥数据
        QFilter filter = new QFilter("invorg", "in", invOrgIds).and("material", "in", materialIds).and("snnumber",
            "in", snNumbers);
        DynamicObjectCollection mutexInfos;
        // The distributed lock around the query makes concurrent runs read the mutex table one
        // after another.
        try (DLock lock = DLock.create("bd_snmutex")) {
            lock.lock();
            mutexInfos = QueryServiceHelper.query(getClass().getName(), "bd_snmutex",
                "billno,entryseq,invorg,snnumber,material", filter.toArray(), "");
        }

        StringBuilder msgBuilder = new StringBuilder();
        Map<String, Set<DynamicObject>> mutexMap = new HashMap<>();
        // Groups mutex rows per key; a group with more than one row means another operation has
        // saved the same serial in the same organisation and material.
        for (DynamicObject mutexInfo : mutexInfos) {
            String snNumber = mutexInfo.getString("snnumber");
            Long invOrgId = mutexInfo.getLong("invorg");
            Long materialId = mutexInfo.getLong("material");
            String key = invOrgId + snNumber + materialId;
            if (!mutexKeys.contains(key)) {
                continue;
            }
            mutexMap.computeIfAbsent(key, k -> new HashSet<>()).add(mutexInfo);
        }
        for (Set<DynamicObject> mutexs : mutexMap.values()) {
            // In a clashing group only the rows written for the current bill numbers are reported,
            // so the message names this run's lines.
            if (mutexs.size() > 1) {
                for (DynamicObject mutex : mutexs) {
                    String billno = mutex.getString("billno");
                    if (curBillNos.contains(billno)) {
                        int entrySeq = mutex.getInt("entryseq");
                        String snNumber = mutex.getString("snnumber");
                        msgBuilder.append(getOccupyMsg(billno, entrySeq, snNumber));
                    }
                }
            }
        }
        // This run's own mutex rows are deleted before throwing, since operateExec will not get an
        // id set back to clean up.
        if (msgBuilder.length() > 0) {
            removeMutex(addedMutexIds);
            throw new KDBizException(msgBuilder.toString());
        }
        // The caller must pass these ids to removeMutex once the write finishes.
        return addedMutexIds;
    }

    /**
     * Message is the bill number, a colon, a localized line text with the entry sequence, and the
     * localized conflict text with the serial number, ending in a newline so messages stack.
     */
    private String getOccupyMsg(String billno, int entrySeq, String snNumber) {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(billno).append(":");
        msgBuilder.append(String.format(ResManager.loadKDString("第%1$s行", "SupplyRelationSaveValidator_3",
            "scmc-sbs-form", new Object[0]), entrySeq));
        String msg =
            ResManager.loadKDString("引用了已被其他单据引用的序列号：%1$s-%2$s。", "SNMainFileStatusValidateHelper_5",
                "scmc-sbs-form", new Object[0]);
        // Dropping the hyphen joins the template's two placeholders; formatting with an empty
        // second argument leaves just the serial number.
        msg = msg.replace("-", "");
        msg = String.format(msg, snNumber, "");
        msgBuilder.append(msg).append("\n");
        return msgBuilder.toString();
    }

    /**
     * Null or empty ids mean there is nothing to delete.
     */
    private void removeMutex(Set<Long> mutexIds) {
        if (mutexIds == null || mutexIds.isEmpty()) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_snmutex");
        // Deleted in a new transaction so the removal commits even if the caller's transaction
        // rolls back.
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(entityType, mutexIds.toArray());
        }
    }

    // 移除十分钟前的互斥数据
    private void removeTimeOutMutex() {
        // Cut-off is ten minutes before now; a run at minute 30 deletes mutex rows created at
        // minute 20 or earlier, clearing rows that were never removed.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -10);
        Date time = calendar.getTime();

        QFilter qFilter = new QFilter("createtime", "<=", time);
        // Committed in its own transaction so stale rows disappear before this run saves and reads
        // its own.
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete("bd_snmutex", qFilter.toArray());
        }
    }

    /**
     * 重置轨迹关系信息
     * 
     * @return 单据分录id与异动轨迹id的对应关系
     */
    private Map<Long, Long> refreshSnmoveTrack() {
        // 构建单据分录需要使用的参数数据集
        RowMeta billentryRowMeta = new RowMeta(new Field[] {new Field("billid", DataType.LongType),
            new Field("billentryid", DataType.LongType)});
        // In-memory dataset of (bill id, entry id), one row per kept entry, used to left-join
        // existing track headers.
        DataSetBuilder billentryDsBuilder = Algo.create(getClass().getName()).createDataSetBuilder(billentryRowMeta);
        for (DynamicObject billentry : billentriesMap.values()) {
            Long billid = billentry.getLong("id");
            Long billentryid = billentry.getLong(entrypathId);
            billentryDsBuilder.append(billid, billentryid);
        }
        // The track query below looks only for headers not produced by a master file (snmainfile
        // 0) for these bills and entries.
        DataSet billentryDataSet = billentryDsBuilder.build();

        // 构建序号异动轨迹数据集
        DataSet snmoveTrackPubDataSet =
            QueryServiceHelper
                .queryDataSet(getClass().getName(), "bd_snmovetrack",
                    "id as trackid,billid as pub_billid,billentryid as pub_billentryid",
                    new QFilter("billid", "in", handleBillIds)
                        .and("billentryid", "in", billentriesMap.keySet()).and("snmainfile", "=", 0)
                        .toArray(),
                    "");
        // 如果轨迹上存在更新字段信息，则需要查询布局表中数据，用于存储轨迹上的更新字段信息
        if (trackUpdate.size() > 0) {
            // Relation-layout rows are read only when track mappings need them.
            StringBuilder relSelectCol = new StringBuilder();
            relSelectCol.append("billid as r_billid, entryid as r_entryid");
            try (DataSet billRelationDataSet =
                QueryServiceHelper.queryDataSet(getClass().getName(), layoutType, relSelectCol.toString(),
                    new QFilter[] {new QFilter("billid", "in", handleBillIds).and("entryid", "in",
                        billentriesMap.keySet())},
                    "")) {
                // The join is applied only when relation rows exist and changes the entry dataset
                // the track lookup starts from.
                if (billRelationDataSet.hasNext()) {
                    billentryDataSet = billentryDataSet.join(billRelationDataSet).on("billid", "r_billid")
                        .on("billentryid", "r_entryid")
                        .select(billentryDataSet.getRowMeta().getFieldNames(),
                            billRelationDataSet.getRowMeta().getFieldNames())
                        .finish();
                }
            }

        }

        // Ends up mapping every entry in the joined dataset to a track id, new or existing.
        Map<Long, Long> entryTrackMap = new HashMap<>(billentriesMap.size());
        // Left join keeps entries without a header; their trackid is null and a new header is
        // inserted for them.
        try (DataSet resultDataSet =
            billentryDataSet.leftJoin(snmoveTrackPubDataSet).on("billid", "pub_billid").on("billentryid",
                "pub_billentryid").select(billentryDataSet.getRowMeta().getFieldNames(), new String[] {"trackid"})
                .finish();) {
            // Insert and update SQL are built once; parameter lists are flushed every 1000 rows
            // and emptied by executeBatchSql.
            String sntrackInsertSql = this.buildSNTrackInsertSql();
            List<Object[]> sntrackInsertParams = new ArrayList<>(1000);
            String sntrackUpdateSql = this.buildSNTrackUpdateSql();
            List<Object[]> sntrackUpdateParams = new ArrayList<>(1000);
            // Ids are generated lazily, so a run with only existing headers generates none.
            long[] trackIds = null;
            int trackIndex = 0;
            Long trackid;
            for (Row row : resultDataSet) {
                Long billid = row.getLong("billid");
                Long entryid = row.getLong("billentryid");
                trackid = row.getLong("trackid");
                // New header: ids come from one batch of allbaseqty ids; with a batch of 5 and 7
                // new headers, the last 2 get single ids from genId.
                if (isEmpty(trackid)) {
                    if (trackIds == null) {
                        trackIds =
                            SNBillConfigHelper.batchGenId(TRACK_TAG + "bd_snmovetrack", this.allbaseqty);
                    }
                    if (trackIndex < trackIds.length) {
                        trackid = trackIds[trackIndex++];
                    } else {
                        trackid = SNBillConfigHelper.genId(TRACK_TAG + "bd_snmovetrack");
                    }

                    Object[] sntrackInsertParam = this.genSNTrackInsertParam(billid, entryid, trackid, row);
                    // Read back from the parameter array, where it is the first element, so the
                    // map below gets the id actually inserted.
                    trackid = (Long)sntrackInsertParam[0];
                    sntrackInsertParams.add(sntrackInsertParam);
                    if (sntrackInsertParams.size() == 1000) {
                        executeBatchSql(sntrackInsertParams, sntrackInsertSql);
                    }
                } else {
                    // Existing header: status goes back to "B" and mapped values are refreshed
                    // from the current entry.
                    Object[] sntrackUpdateParam = this.genSNTrackUpdateParam(trackid, entryid, row);
                    sntrackUpdateParams.add(sntrackUpdateParam);
                    if (sntrackUpdateParams.size() == 1000) {
                        executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
                    }
                }
                // Entries keep their track id so operateSNDataSubmit can attach new relations to
                // the header.
                entryTrackMap.put(entryid, trackid);
            }
            // Remaining rows below the 1000 threshold are flushed here.
            if (sntrackInsertParams.size() > 0) {
                executeBatchSql(sntrackInsertParams, sntrackInsertSql);
            }
            if (sntrackUpdateParams.size() > 0) {
                executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
            }
        }
        return entryTrackMap;
    }

    /**
     * 获取单据上序列信息数据集
     * 
     * @return 单据上序列信息数据集
     */
    private DataSet getBillSNDataSet() {
        // 构建单据分录需要使用的参数数据集
        RowMeta billentryRowMeta = new RowMeta(new Field[] {new Field("billentryid", DataType.LongType),
            new Field("materialmasterid", DataType.LongType), new Field("materialid", DataType.LongType),
            new Field("invorgid", DataType.LongType), new Field("lotnum", DataType.StringType),
            new Field("entrylineseq", DataType.IntegerType), new Field("billno", DataType.StringType)});

        // Entry-level dataset carrying material, organisation, lot, line number and bill number,
        // joined to each relation row by entry id.
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);

        // Master material ids collected here limit the master-file query below.
        Set<Long> materialmasterids = new HashSet<>(billentriesMap.size());
        for (DynamicObject billentry : billentriesMap.values()) {
            Long billentryid = billentry.getLong(entrypathId);
            Long invorgid = billentry.getLong(invorgcol);

            // Material is resolved three ways: master column plus inventory material lookup, both
            // columns read directly, or inventory column plus master lookup.
            Long materialid = null, materialmasterid = null;
            if (StringUtils.isNotEmpty(materialmastercol)) {
                materialmasterid = billentry.getLong(materialmastercol);
                if (StringUtils.isEmpty(materialcol)) {
                    materialid = SNBillConfigHelper.getMaterialInvInfoId(materialmasterid, invorgid);
                } else {
                    materialid = billentry.getLong(materialcol);
                }
            } else {
                materialid = billentry.getLong(materialcol);
                materialmasterid = SNBillConfigHelper.getMaterialMasterId(materialid);
            }

            // Rows whose line number is null are filtered out after the join.
            Integer entrylineseq = billentry.getInt(seqcol);
            String lotnum = null;
            if (!lotnumcol.isEmpty()) {
                lotnum = billentry.getString(lotnumcol);
            }
            // Empty or missing lot becomes a single space, the same value stored on new master
            // files, so the lot join condition compares like with like.
            if (lotnum == null || lotnum.isEmpty()) {
                lotnum = " ";
            }

            materialmasterids.add(materialmasterid);
            String billno = billentry.getString("billno");
            billentryDsBuilder.append(billentryid, materialmasterid, materialid, invorgid, lotnum, entrylineseq,
                billno);
        }
        DataSet billentryDataSet = billentryDsBuilder.build();
        // Fixed relation columns that always come through the join; extension, mapping and
        // dimension columns are added after them.
        List<String> billSnRelationFixCols = Arrays.asList("billtype", "billid", "entrykey", "entryid", "srcbilltype",
            "srcbillid", "srcentrykey", "srcentryid", "srcisreq", "snnumber", "handlestatus");

        // Header and serial entry columns of the relation layout; entry-level fields are selected
        // through entryentity and renamed.
        StringBuilder selectsBuilder = new StringBuilder(
            "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, srcentryid, srcisreq,"
                + " entryentity.snnumber as snnumber, entryentity.invorg as sninvorg,entryentity.handlestatus as handlestatus");
        // Master-file columns get "mf" or occupation names so they do not clash with relation
        // columns after the join.
        StringBuilder mainFileCols = new StringBuilder(
            "id as mainfileid,number as mfsnnumber, material as mfmaterialid,invorg as mfinvorg,lotnumber as mflotnumber,occupybillid,occupybilltype,occupybillentryid,occupybillentrytype");

        // 根据序列号主档外部字段配置信息，配置序列号数据获取信息
        Set<String> billSnRelationExtCols = new HashSet<>(snmainfExtRelMaps.size() + trackExtRelMaps.size());
        // Extension columns for master files and track relations are merged into one set, since
        // both are read from the same relation entry.
        for (String billsncol : snmainfExtRelMaps.values()) {
            billSnRelationExtCols.add(billsncol);
        }
        // 根据序列号异动轨迹字段配置信息，配置序列号数据获取信息
        for (String billsncol : trackExtRelMaps.values()) {
            billSnRelationExtCols.add(billsncol);
        }
        // The capacity is only an estimate of the total column count.
        List<String> billSnRelationCols =
            new ArrayList<>(billSnRelationFixCols.size() + billSnRelationExtCols.size() + mainFileUpdate.size() + dims.size());
        // Each mapped relation column is selected under its track-relation field name, so later
        // code reads it with getMoveTrackColValue.
        if (snEnterLists.size() > 0) {
            for (DynamicObject object : snEnterLists) {
                String relationCol = object.getString("billsnrelationcol");
                String moveTrackCol = object.getString("snmovetrackrelcol");
                // 如果异动关系已经存在，则跳过该循环
                if (billSnRelationCols.contains(moveTrackCol)) {
                    continue;
                }
                billSnRelationCols.add(moveTrackCol);
                selectsBuilder.append(",").append(relationCol).append(" as ").append(moveTrackCol);

            }
        }

        // Extension columns keep their own names after the entryentity prefix, matching the names
        // stored after stripping in getSnMainfAndTrackMaps.
        for (String billsncol : billSnRelationExtCols) {
            selectsBuilder.append(",entryentity.").append(billsncol).append(" as ").append(billsncol);
        }

        // Fixed and extension names follow the mapping names, giving the full list of left-side
        // columns kept by the join.
        billSnRelationCols.addAll(billSnRelationFixCols);
        billSnRelationCols.addAll(billSnRelationExtCols);

        // 循环验证处理序号唯一性维度信息
        if (!dims.isEmpty()) {
            // Each dimension number is aliased "dim" plus its sequence, for example sequence 2
            // becomes "dim2", which operateSNDataSubmit reads back.
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer dimseq = dim.getKey();
                String dimkey = DIM_PRE + dimseq;
                Map<String, Object> dimval = dim.getValue();
                // 关联列列名
                String relcolumn = (String)dimval.get("relcolumn");
                billSnRelationCols.add(dimkey);
                selectsBuilder.append(",entryentity.").append(relcolumn).append(" as ").append(dimkey);
            }
        }
        // Relation rows are limited to these bills, this bill type and this entry key.
        DataSet billSnRelationDataSet =
            QueryServiceHelper.queryDataSet(getClass().getName(), layoutType, selectsBuilder.toString(),
                new QFilter("billid", "in", handleBillIds).and("billtype", "=", billtype).and("entrykey",
                    "=", entrytype).toArray(),
                "");
        // Inner join on entry id keeps only relation rows of entries that passed the serial check;
        // the serial's organisation falls back to the entry's when null or 0.
        DataSet billSnRelWithMatDataSet =
            billSnRelationDataSet.join(billentryDataSet).on("entryid", "billentryid")
                .select(billSnRelationCols.toArray(new String[billSnRelationCols.size()]),
                    new String[] {"materialmasterid", "materialid", "invorgid", "lotnum", "entrylineseq",
                        "case when sninvorg is null or sninvorg = 0 then invorgid else sninvorg end sninvorg",
                        "billno"})
                .finish().filter("entrylineseq is not null");
        // Candidate master files share the materials and the configured master-file type.
        DataSet snMainFileDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_snmainfile",
            mainFileCols.toString(),
            new QFilter("material", "in", materialmasterids).and("masterfiletype", "=", masterfiletypeid)
                .toArray(),
            "");
        // Master files match by serial number and master material, plus organisation and lot when
        // those uniqueness codes are configured.
        JoinDataSet joinDataSet =
            billSnRelWithMatDataSet.leftJoin(snMainFileDataSet).on("snnumber", "mfsnnumber").on("materialmasterid",
                "mfmaterialid");
        // 序列号唯一性控制维度为组织，关联序列号主文件信息时关联组织
        for (String unqctrl : snUnqctrl) {
            // Code "1" adds the organisation condition, using the relation organisation after its
            // fallback.
            if (unqctrl.equals("1")) {
                joinDataSet = joinDataSet.on("sninvorg", "mfinvorg");
            }
            // 唯一性控制维度为批号，关联序列号主文件信息时关联批号
            if (unqctrl.equals("3")) {
                // Code "3" adds the lot condition, using the normalised lot value.
                joinDataSet = joinDataSet.on("lotnum", "mflotnumber");
            }
        }

        // The left join keeps relation rows without a master file (mainfileid null means a new
        // master file); rows without a serial number are dropped.
        billSnRelWithMatDataSet =
            joinDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(),
                snMainFileDataSet.getRowMeta().getFieldNames()).finish().filter("snnumber is not null");

        // Existing relations of these bills' track headers, keyed by master file, bill and entry,
        // let a resubmit update the relation instead of inserting a second one.
        SqlBuilder snmoveTrackSqlBuilder = new SqlBuilder();
        snmoveTrackSqlBuilder
            .append(
                "select r.fid as relid,r.fsnmainfileid as his_snmainfile,t.fbillid as his_billid,t.fbillentryid as his_billentryid",
                new Object[0])
            .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid where ",
                new Object[0])
            .appendIn("t.fbillid", this.handleBillIdsArray).append(" and t.fsnmainfileid = 0", new Object[0]);
        // Read through the "sys" route, the same route used for the other direct track and
        // master-file queries.
        DataSet snmoveTrackDataSet =
            DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmoveTrackSqlBuilder);
        // Rows left unmatched get a null relid, which operateSNDataSubmit treats as "insert a new
        // relation".
        billSnRelWithMatDataSet = billSnRelWithMatDataSet.leftJoin(snmoveTrackDataSet).on("mainfileid", "his_snmainfile")
            .on("billid", "his_billid").on("entryid", "his_billentryid")
            .select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] {"relid"}).finish();
        return billSnRelWithMatDataSet;
    }

    /**
     * 获取关联信息数据集
     *
     * @param billstatus 单据状态
     * @param isunaudit 是否反审核
     * @param needtrackercounter 需要查询序号异动轨迹数量
     * @return DataSet 关联信息数据集
     */
    private DataSet getSNTrackAndMainfDataSet(String billstatus, Boolean isunaudit, Boolean needtrackercounter) {
        // Direct SQL joining track headers, their relations and master files for these bills, bill
        // type and entry type.
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Requirement-bill variant: bill type comes from the master file's occupier and there is
        // no status condition, so billstatus is ignored.
        if (isreqbill) {
            sqlBuilder.append(
                "select ts.fid as mainfileid,ts.fnumber as snnumber, ts.fmaterialid as materialmasterid,ts.finvorgid as invorgid,ts.flotnumber as lotnum",
                new Object[0]).append(
                    ",tsr.fid as relid,tsm.fbillid as billid,ts.foccupybilltype as billtype,tsm.fbillentryid as entryid,ts.ffinalaudittrailid as finalaudittrailid",
                    new Object[0])
                .append(
                    ",ts.fsbillinvfluctuation as sbillinvfluctuation,ts.fbillid as sourcebillid,ts.fsourcebillentryid as sourcebillentryid",
                    new Object[0])
                .append(
                    ",ts.fsourcebilltype as sourcebilltype,ts.fsourcebillentrytype as sourcebillentrytype,ts.fisimport as isimport",
                    new Object[0])
                .append(
                    ",ts.fincreaseinvcounter as increaseinvcounter,ts.fsubstractinvcounter as substractinvcounter,ts.ftraincreaseinvcounter as traincreaseinvcounter,ts.ftrasubstractinvcounter as trasubstractinvcounter",
                    new Object[0]);
            // Mapped master-file columns are read with the "m_" prefix so value calculations can
            // find the current master-file value.
            if (this.snEnterLists.size() > 0) {
                Map<String, IDataEntityProperty> mainFileFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
                // Field aliases come from metadata; a mapped field missing from the master-file
                // entity would make this lookup fail.
                for (DynamicObject obj : this.snEnterLists) {
                    String mainFileCol = obj.getString("snmainfilecol");
                    if (obj.getBoolean("updatemainfile")) {
                        sqlBuilder.append(", ", new Object[0]).append("ts.", new Object[0])
                            .append(mainFileFieldTypes.get(mainFileCol).getAlias(), new Object[0])
                            .append(" as " + MAINFILE_TAG + mainFileCol, new Object[0]);
                    }
                }
            }
            // In this variant maxrelid is simply the master file's final audit trail id.
            if (isunaudit) {
                sqlBuilder.append(",ts.ffinalaudittrailid as maxrelid", new Object[0]);
            }
            // Counts every relation pointing at the master file; unsubmit and unaudit delete the
            // master file only when this is 1 or less.
            if (needtrackercounter) {
                sqlBuilder.append(
                    ",(select count(1) from t_bd_snmovetrack_rel tsr1 where tsr1.fsnmainfileid = ts.fid) as trackercounter",
                    new Object[0]);
            }
            // Filtering joins track headers for these bills and this bill type and entry type.
            sqlBuilder.append(
                " from t_bd_snmovetrack tsm join t_bd_snmovetrack_rel tsr on tsm.fid = tsr.ftrackid join t_bd_snmainfile ts on tsr.fsnmainfileid = ts.fid where ",
                new Object[0]).appendIn("tsm.fbillid", this.handleBillIdsArray)
                .append(" and tsm.fbllentityid = ? and tsm.fbillentrytype = ? ", billtype, this.entrytype);

        } else {
            // Standard variant adds the JSON snapshot column (mainfileold) saved at audit and
            // filters on the given header status.
            sqlBuilder.append(
                "select ts.fid as mainfileid,ts.fnumber as snnumber, ts.fmaterialid as materialmasterid,ts.finvorgid as invorgid,ts.flotnumber as lotnum",
                new Object[0]).append(
                    ",tsr.fid as relid,tsm.fbillid as billid,tsm.fbillentryid as entryid,ts.ffinalaudittrailid as finalaudittrailid",
                    new Object[0])
                .append(
                    ",ts.fsbillinvfluctuation as sbillinvfluctuation,ts.fbillid as sourcebillid,ts.fsourcebillentryid as sourcebillentryid",
                    new Object[0])
                .append(
                    ",ts.fsourcebilltype as sourcebilltype,ts.fsourcebillentrytype as sourcebillentrytype,ts.fisimport as isimport",
                    new Object[0])
                .append(
                    ",ts.fincreaseinvcounter as increaseinvcounter,ts.fsubstractinvcounter as substractinvcounter,ts.ftraincreaseinvcounter as traincreaseinvcounter,ts.ftrasubstractinvcounter as trasubstractinvcounter",
                    new Object[0])
                .append(",tsr.fmainfile_old as mainfileold", new Object[0]);
            // Track-relation columns get the "t_" prefix once per field; master-file columns get
            // "m_" when the mapping updates the master file.
            if (this.snEnterLists.size() > 0) {
                Map<String, IDataEntityProperty> moveTrackFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
                Map<String, IDataEntityProperty> mainFileFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
                Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
                // Selects each track-relation field once even when several mappings name it,
                // keeping the aliases unique; fields missing from the relation entity are skipped.
                for (DynamicObject obj : this.snEnterLists) {
                    String moveTrackCol = obj.getString("snmovetrackrelcol");
                    if (!moveTrackCols.contains(moveTrackCol) && moveTrackFieldTypes.containsKey(moveTrackCol)) {
                        sqlBuilder.append(", ", new Object[0])
                            .append("tsr." + moveTrackFieldTypes.get(moveTrackCol).getAlias(), new Object[0])
                            .append(" as " + TRACK_TAG + moveTrackCol, new Object[0]);
                    }
                    moveTrackCols.add(moveTrackCol);
                    // A mapping marked updatemainfile also selects its master-file field with the
                    // "m_" prefix.
                    if (obj.getBoolean("updatemainfile")) {
                        String mainFileCol = obj.getString("snmainfilecol");
                        sqlBuilder.append(", ", new Object[0])
                            .append("ts." + mainFileFieldTypes.get(mainFileCol).getAlias(), new Object[0])
                            .append(" as " + MAINFILE_TAG + mainFileCol, new Object[0]);
                    }
                }
            }
            // 未配置匹配但是需要回写字段值
            if (!snMainFileNoConditionMap.isEmpty()) {
                // Fields written without a match condition are also read with the "m_" prefix, so
                // audit can snapshot their current values.
                Map<String, IDataEntityProperty> mainFileFieldTypes =
                    MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
                for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                    sqlBuilder.append(", ", new Object[0])
                        .append("ts." + mainFileFieldTypes.get(mainFileCol).getAlias(), new Object[0])
                        .append(" as " + MAINFILE_TAG + mainFileCol, new Object[0]);
                }
            }
            // maxrelid is the newest relation of the same master file from a different audited
            // ("C") header that is neither master-file generated nor a requirement bill; unaudit
            // restores values from it.
            if (isunaudit) {
                sqlBuilder.append(
                    ",(select max(tsr0.fid) from t_bd_snmovetrack_rel tsr0 join t_bd_snmovetrack tsm0 on tsr0.ftrackid = tsm0.fid where tsr0.fsnmainfileid = ts.fid and tsr0.ftrackid <> tsm.fid and tsm0.fbillstatus = 'C' "
                        + "and tsm0.fsnmainfileid = 0 and tsm0.fisreqbill = '0' ) as maxrelid",
                    new Object[0]);
            }
            // Same relation count as in the requirement-bill variant.
            if (needtrackercounter) {
                sqlBuilder.append(
                    ",(select count(1) from t_bd_snmovetrack_rel tsr1 where tsr1.fsnmainfileid = ts.fid) as trackercounter",
                    new Object[0]);
            }
            // The status argument selects staged ("B") headers for unsubmit and audit, and audited
            // ("C") headers for unaudit.
            sqlBuilder.append(
                " from t_bd_snmovetrack tsm join t_bd_snmovetrack_rel tsr on tsm.fid = tsr.ftrackid join t_bd_snmainfile ts on tsr.fsnmainfileid = ts.fid where ",
                new Object[0]).appendIn("tsm.fbillid", this.handleBillIdsArray)
                .append(" and tsm.fbllentityid = ? and tsm.fbillentrytype = ? and tsm.fbillstatus = ?", billtype,
                    this.entrytype, billstatus);

        }
        // The caller must close the returned dataset; every caller uses try-with-resources.
        return DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sqlBuilder);
    }

    /**
     * 获取序列号主档映射关系
     */
    private void getSnMainfAndTrackMaps() {
        // Reads the three field maps from the configuration before mappings are split below.
        snmainfMaps = SNBillConfigHelper.getSNMainfMaps(cfg);
        trackMaps = SNBillConfigHelper.getSNTrackMaps(cfg);
        snMainFileNoConditionMap = SNBillConfigHelper.getSNMainFileNoConditionMaps(cfg);
        // Relies on snEnterLists having been loaded first.
        if (this.snEnterLists.size() > 0) {
            Map<String, IDataEntityProperty> snTrackFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            // Each mapping may feed the master-file update list, the track-update list, or both.
            for (DynamicObject mapping : this.snEnterLists) {
                // Master-file mappings are bulk-updated only when the field is not also a
                // no-condition field, which is written separately at audit.
                if (mapping.getBoolean("updatemainfile")) {
                    String snMainFileCol = mapping.getString("snmainfilecol");
                    // 不为使用已有唯一标识的字段才集中更新
                    if (this.snMainFileNoConditionMap == null || !this.snMainFileNoConditionMap.containsKey(snMainFileCol)) {
                        // mainFileUpdate drives the extra SET columns and values for audit and
                        // unaudit master-file updates.
                        this.mainFileUpdate.add(mapping);
                    }
                }
                // Mappings whose field exists on the track header entity make refreshSnmoveTrack
                // read the relation layout.
                if (snTrackFieldTypes.containsKey(mapping.getString("snmovetrackrelcol"))) {
                    this.trackUpdate.add(mapping);
                }
            }
        }
        // Extension configs route a relation entry column to either the master file or the track
        // relation.
        Collection<DynamicObject> relextCfgs = SNBillConfigHelper.getSNRelExtConfigs(cfg);
        for (DynamicObject relextCfg : relextCfgs) {
            String desttable = relextCfg.getString("desttable");
            String destcol = relextCfg.getString("destcol");
            // Drops the first "entryentity." so the name matches the alias used in
            // getBillSNDataSet; "entryentity.qty" becomes "qty".
            String billsncol = relextCfg.getString("billsncol").replaceFirst("entryentity.", "");
            // A master-file field here is removed from snmainfMaps, so the insert SQL does not
            // list it twice.
            if ("bd_snmainfile".equals(desttable)) {
                snmainfExtRelMaps.put(destcol, billsncol);
                // 使用已有的字段
                snmainfMaps.remove(destcol);
            } else if ("bd_snmovetrack_rel".equals(desttable)) {
                // Track-relation extension fields are written on relation insert and update during
                // submit.
                trackExtRelMaps.put(destcol, billsncol);
            }
        }
    }

    /**
     * Returns entry id to inventory account id from balance rows updated by these bills, or an
     * empty map without balance info.
     */
    private Map<Long, Long> getInvaccMap(Map<String, Object> balanceinfo) {
        // No balance configuration means every track is audited with account id 0 by the
        // getOrDefault in operateSNDataAudit.
        if (balanceinfo == null) {
            return Collections.emptyMap();
        }
        String balancetype = (String)balanceinfo.get("balancetype");
        Map<Long, Long> invaccMap = new HashMap<>(billentriesMap.size());
        // Only rows with positive base quantity count; rows for entries outside billentriesMap are
        // ignored.
        try (DataSet balDataSet = BalQuery
            .getBalUpdatedInfo4SerialNo(balancetype, this.billtype, Arrays.asList(this.handleBillIdsArray), balCols)
            .filter("baseqty > 0")) {
            // A later row for the same entry overwrites an earlier one, so the last positive row
            // wins.
            for (Row row : balDataSet) {
                Long entryid = row.getLong("entryid");
                if (this.billentriesMap.containsKey(entryid)) {
                    invaccMap.put(entryid, row.getLong("id"));
                }
            }
        }
        return invaccMap;

    }

    private Map<Long, Map<String, Object>> getReqbillMap() {
        DynamicObjectCollection reqbillrels = QueryServiceHelper.query(layoutType,
            "entryid, srcbilltype, srcbillid, srcentrykey, srcentryid",
            new QFilter("entryid", "in", this.billentriesMap.keySet()).and("srcisreq", "=", Boolean.TRUE).toArray());
        if (reqbillrels != null && reqbillrels.size() > 0) {
            Map<Long, Map<String, Object>> reqbillmap = new HashMap<>(reqbillrels.size());
            for (DynamicObject reqbillrel : reqbillrels) {
                Map<String, Object> reqbill = new HashMap<>(4);
                reqbill.put("srcbilltype", reqbillrel.get("srcbilltype"));
                reqbill.put("srcbillid", reqbillrel.get("srcbillid"));
                reqbill.put("srcentrykey", reqbillrel.get("srcentrykey"));
                reqbill.put("srcentryid", reqbillrel.get("srcentryid"));
                reqbillmap.put(reqbillrel.getLong("entryid"), reqbill);
            }
            return reqbillmap;
        }
        return Collections.emptyMap();
    }

    /**
     * Recursively follows requirement sources: entry 10 sourced from entry 20, itself sourced from
     * 30, puts 10 and 20 into the map, then 30 if it has a source row.
     */
    private void fillReqBillMap(Set<Long> ids, Map<Long, Map<String, Object>> reqbillMap) {
        DynamicObjectCollection reqbillrels = QueryServiceHelper.query(layoutType,
            "entryid, srcbilltype, srcbillid, srcentrykey, srcentryid,srcisoccupymove,srcinvflu",
            new QFilter("entryid", "in", ids).and("srcisreq", "=", Boolean.TRUE).toArray());
        // Recursion ends when a level returns no requirement-source rows.
        if (reqbillrels != null && !reqbillrels.isEmpty()) {
            Set<Long> srcEntryIds = new HashSet<>();
            for (DynamicObject reqbillrel : reqbillrels) {
                Map<String, Object> reqbill = new HashMap<>(6);
                reqbill.put("srcbilltype", reqbillrel.get("srcbilltype"));
                reqbill.put("srcbillid", reqbillrel.get("srcbillid"));
                reqbill.put("srcentrykey", reqbillrel.get("srcentrykey"));
                reqbill.put("srcentryid", reqbillrel.get("srcentryid"));
                reqbill.put("srcisoccupymove", reqbillrel.get("srcisoccupymove"));
                reqbill.put("srcinvflu", reqbillrel.get("srcinvflu"));
                srcEntryIds.add((Long)reqbillrel.get("srcentryid"));
                reqbillMap.put((Long)reqbillrel.get("entryid"), reqbill);
            }
            // Each level fills the same map, so all levels are looked up by entry id.
            if (!srcEntryIds.isEmpty()) {
                fillReqBillMap(srcEntryIds, reqbillMap);
            }
        }
    }

    /**
     * Writes master files, dimension rows and track relations for each serial row, then refreshes
     * master-file status through BillSNRelationHelper.
     */
    private void operateSNDataSubmit(DataSet serialNumberDataSet, Map<Long, Long> entryTrackMap) {
        // 提交时的序列号状态
        String snstatus = SNBillConfigHelper.getSnStatusBySubmit(opeAttrMap);
        // 是否占用移动
        Boolean occupymove = (Boolean)opeAttrMap.get("occupymove");

        // snmainfInsert
        String snmainfInsertSql = this.buildSNmainfInsertSql();
        // Each SQL statement has its own parameter list, flushed at 1000 rows and emptied by
        // executeBatchSql.
        List<Object[]> snmainfInsertParams = new ArrayList<>(1000);
        // dimInsert
        String dimInsertSql = this.buildDimInsertSql();
        List<Object[]> dimInsertParams = new ArrayList<>(1000);
        // snmainfUpdate
        String snmainfUpdateSql = this.buildSNmainfUpdateSqlSubmit();
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        // snTrackRelInsert
        String sntrackrelInsertSql = this.getSNTrackrelInsertSql();
        List<Object[]> sntrackrelInsertParams = new ArrayList<>(1000);
        // snTrackRelUpdate
        String sntrackrelUpdateSql = this.getSNTrackrelUpdateSql();
        List<Object[]> sntrackrelUpdateParams = new ArrayList<>(1000);
        // Master-file and relation ids are pre-generated lazily in batches of allbaseqty; the
        // indexes track how many have been used.
        int snmainfidsIdx = 0;
        long[] snmainfids = null;
        long[] sntrackrelids = null;
        int sntrackrelidsIdx = 0;

        Long mainfileid, entryid, relid;
        List<Long> snMainIds = new ArrayList<>(16);
        // One row per serial on an entry, with mainfileid and relid null when no master file or
        // relation exists yet.
        for (Row row : serialNumberDataSet) {
            mainfileid = row.getLong("mainfileid");

            // 处理执行要求为 逐个 的提交场景,开启了允许拆分，单据上的序列号状态为逐个才执行，其余全部忽略
            String handlestatus = row.getString("handlestatus");

            // With splitting allowed, rows whose relation handle status is "B" are skipped
            // entirely, so they get no master-file or relation write.
            if (this.allowsplit && "B".equals(handlestatus)) {
                continue;
            }
            // No matching master file: a new one is inserted, occupied by this bill entry, with
            // dimension rows when needed.
            if (isEmpty(mainfileid)) {
                if (snmainfids == null) {
                    // 批量预生成主档id，不足时再逐个生成
                    snmainfids = SNBillConfigHelper.batchGenId("t_bd_snmainfile", this.allbaseqty);

                }
                // Once the batch is used up, each further master file gets a single id from genId.
                if (snmainfidsIdx < snmainfids.length) {
                    mainfileid = snmainfids[snmainfidsIdx];
                } else {
                    mainfileid = SNBillConfigHelper.genId("t_bd_snmainfile");
                }
                // The index advances even past the batch so every later row takes the genId path.
                snmainfidsIdx++;
                // Insert parameters are built in the column order of buildSNmainfInsertSql.
                Object[] snmainfInsertParam = this.genSNmainfInsertParam(row, snstatus, mainfileid);
                snmainfInsertParams.add(snmainfInsertParam);
                if (snmainfInsertParams.size() == 1000) {
                    executeBatchSql(snmainfInsertParams, snmainfInsertSql);
                }

                // 判断当前是否存在需要处理的序列号维度数据
                if (!this.dims.isEmpty()) {
                    // Sequence counts only dimensions with a value; with dims 1, 2, 3 and dim2
                    // empty, the rows get sequences 1 and 2.
                    Integer index = 0;
                    for (Map.Entry<Integer, Map<String, Object>> dim : this.dims.entrySet()) {
                        Integer seq = dim.getKey();
                        String dimkey = DIM_PRE + seq;
                        String dimnum = row.getString(dimkey);
                        // Empty dimension numbers are not stored.
                        if (dimnum == null || dimnum.isEmpty()) {
                            continue;
                        }
                        index += 1;

                        // 序列号维度信息ID
                        Map<String, Object> dimval = dim.getValue();
                        // Dimension item id from the configuration; each dimension row also gets a
                        // fresh id of its own.
                        Long dimid = (Long)dimval.get("id");
                        // 序列号维度分录ID
                        Long dimentryid = SNBillConfigHelper.genId("t_bd_sndimensionentry");
                        // 记录插入序列号维度DB参数数据
                        Object[] dimInsertParam =
                            this.genDimInsertParam(mainfileid, dimentryid, index, dimid, dimnum);
                        // Dimension rows point to the new master file's id, so they must be
                        // flushed after the master-file inserts.
                        dimInsertParams.add(dimInsertParam);
                        if (dimInsertParams.size() == 1000) {
                            executeBatchSql(dimInsertParams, dimInsertSql);
                        }
                    }
                }
            } else {
                // Existing master file: status, organisation and, depending on occupation, the
                // occupier are updated.
                Object[] snmainfUpdateParam =
                    this.genSNmainfUpdateParamSubmit(mainfileid, row, snstatus, occupymove);
                snmainfUpdateParams.add(snmainfUpdateParam);
                if (snmainfUpdateParams.size() == 1000) {
                    executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
                }
            }
            // Every touched master file, new or updated, gets its status recalculated at the end.
            snMainIds.add(mainfileid);

            entryid = row.getLong("entryid");
            relid = row.getLong("relid");
            // No relation yet: a new one links the master file to this entry's track header from
            // entryTrackMap.
            if (isEmpty(relid)) {
                if (sntrackrelids == null) {
                    sntrackrelids = SNBillConfigHelper.batchGenId("t_bd_snmovetrack_rel", this.allbaseqty);
                }
                // Same lazy batch-then-single id scheme as for master files.
                if (sntrackrelidsIdx < sntrackrelids.length) {
                    relid = sntrackrelids[sntrackrelidsIdx];
                } else {
                    relid = SNBillConfigHelper.genId("t_bd_snmovetrack_rel");
                }
                sntrackrelidsIdx++;
                // Track id comes from refreshSnmoveTrack, which ran first for the same entries.
                Long trackid = entryTrackMap.get(entryid);
                Object[] sntrackrelInsertParam = this.genSNTrackrelInsertParam(mainfileid, trackid, relid, row);
                sntrackrelInsertParams.add(sntrackrelInsertParam);
                if (sntrackrelInsertParams.size() == 1000) {
                    executeBatchSql(sntrackrelInsertParams, sntrackrelInsertSql);
                }
            } else if (this.trackExtRelMaps.isEmpty() && this.snEnterLists.isEmpty()) {
                continue;
            } else {
                // getSNTrackrelUpdateSql also returns null when no mapped field is in the relation
                // entity.
                if (sntrackrelUpdateSql == null) {
                    continue;
                }
                Object[] sntrackrelUpdateParam = this.genSNTrackrelUpdateParam(relid, row);
                sntrackrelUpdateParams.add(sntrackrelUpdateParam);
                if (sntrackrelUpdateParams.size() == 1000) {
                    executeBatchSql(sntrackrelUpdateParams, sntrackrelUpdateSql);
                }
            }
        }
        // Remaining batches flush in dependency order: master files, dimension rows, master-file
        // updates, then relations.
        if (snmainfInsertParams.size() > 0) {
            executeBatchSql(snmainfInsertParams, snmainfInsertSql);
        }
        if (dimInsertParams.size() > 0) {
            executeBatchSql(dimInsertParams, dimInsertSql);
        }
        // Master-file updates run after inserts, although the two touch disjoint rows.
        if (snmainfUpdateParams.size() > 0) {
            executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
        }
        if (sntrackrelInsertParams.size() > 0) {
            executeBatchSql(sntrackrelInsertParams, sntrackrelInsertSql);
        }
        // Null SQL cannot occur when parameters exist, but the flush still checks it.
        if (sntrackrelUpdateParams.size() > 0 && sntrackrelUpdateSql != null) {
            executeBatchSql(sntrackrelUpdateParams, sntrackrelUpdateSql);
        }

        // 更新序列号主档状态
        BillSNRelationHelper.updSnMainByTrack(snMainIds);
    }

    /**
     * Undoes submit ("2") or audit ("4") for the given rows: deletes master files and relations
     * these entries created, rolls the rest back, and resets track headers to "A".
     */
    private void operateSNDataUnHandle(DataSet serialNumberDataSet, String seqoperate) {

        // 获取反向库存计数
        InvCounterEntity invCounter = SNBillConfigHelper.getNegInvCounterEntity(this.opeAttrMap);

        // Negative inventory counters are read from the operation attributes and added during
        // unaudit so audit's counter increments cancel out.
        SNMainFileStatusCalHelper statusCalHelper = new SNMainFileStatusCalHelper();
        List<Long> snmainfDeleteIds = new ArrayList<>(1024);
        // snmainfUpdate
        String snmainfUpdateSql = null;
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        Map<Long, DynamicObject> mainFileMoveTrackExtColInfo = null;
        // Selects the master-file update SQL; unaudit also collects previous relation values.
        switch (seqoperate) {
            // Unsubmit restores status and occupation only.
            case "2":
                // 反提交
                snmainfUpdateSql = this.buildSNmainfUpdateSqlUnsubmit();
                break;
            // Unaudit also resets counters, final audit trail and mapped fields.
            case "4":
                // 反审核
                snmainfUpdateSql = this.buildSNMainFileUpdateSqlUnAudit();
                // Previous relation values are read only for non-requirement bills with mapped
                // master-file fields; the copy leaves the original dataset for the main loop.
                if (!this.isreqbill && this.mainFileUpdate.size() > 0) {
                    mainFileMoveTrackExtColInfo = getMainFileMoveTrackExtCol(serialNumberDataSet.copy());
                }
                break;
            default:
                // Other operation codes do nothing.
                return;
        }
        // Restore parameters are grouped by their field-list text, so each group shares one UPDATE
        // statement.
        Map<String, List<Object[]>> updateParamMap = new HashMap<>(16);
        // Relation ids to delete are collected from the rows and, for unaudit, from other bills'
        // relations found afterwards.
        List<Long> sntrackrelDeleteIds = new ArrayList<>(1000);
        Long mainfileid, entryid, relid, billid, sourcebillid, sourcebillentryid, finalaudittrailid;
        Integer counter;
        Boolean isimport;
        // Master-file property metadata converts restored JSON values to the right types.
        Map<String, IDataEntityProperty> allFields =
            MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();

        // 需要更新的序列号主档ID
        List<Long> snMainIds = new ArrayList<>(16);
        // Rows come from getSNTrackAndMainfDataSet, so each holds one relation with its master
        // file and track header.
        for (Row row : serialNumberDataSet) {
            billid = row.getLong("billid");
            entryid = row.getLong("entryid");
            mainfileid = row.getLong("mainfileid");
            relid = row.getLong("relid");
            finalaudittrailid = row.getLong("finalaudittrailid");
            // trackercounter is null when not requested; treated the same as one relation.
            counter = row.getInteger("trackercounter");
            isimport = row.getBoolean("isimport");
            sourcebillid = row.getLong("sourcebillid");
            sourcebillentryid = row.getLong("sourcebillentryid");
            // 主档删除Flag
            boolean delMainfFlag = false;
            // 轨迹关系删除Flag
            boolean delTrackrelFlag = false;
            // Rows without a master file give nothing to update or delete.
            if (isEmpty(mainfileid)) {
                continue;
            }

            // 主档来源于这张单的笔数大于1 时，不删除
            if (!isimport && billid.equals(sourcebillid) && entryid.equals(sourcebillentryid)) {
                // Master file created by this very entry (not imported) and referenced by at most
                // one relation is deleted with its relation; with counter 2, another bill still
                // refers to it and it is kept.
                // Null counter also allows deletion.
                if (counter == null || counter <= 1) {
                    delMainfFlag = true;
                    delTrackrelFlag = true;
                }
            }
            // Deleted master files get no update parameters and are left out of the status
            // recalculation list.
            if (delMainfFlag) {
                snmainfDeleteIds.add(mainfileid);
            } else {
                // Restores occupation to the nearest requirement source marked occupy-move, or
                // clears it when none exists.
                Map<String, Object> rollbackInfo = getRollBackReqBillMap(entryid, new HashMap<>());
                Object[] snmainfUpdateParam = null;
                snMainIds.add(mainfileid);
                // 更新主档副本
                switch (seqoperate) {
                    // Unsubmit recomputes status from counters and the requirement source.
                    case "2":
                        snmainfUpdateParam =
                            this.genSNmainfUpdateParamUnSubmit(mainfileid, row, statusCalHelper, rollbackInfo);
                        break;
                    case "4":
                        DynamicObject snMaxMoveTrackInfo =
                            mainFileMoveTrackExtColInfo == null ? null : mainFileMoveTrackExtColInfo.get(mainfileid);
                        // Missing previous relation defaults to 0, which then becomes the master
                        // file's final audit trail id.
                        Long maxrelid = row.getLong("maxrelid");
                        if (isEmpty(maxrelid)) {
                            maxrelid = 0L;
                        }
                        // isAudit false subtracts this relation's values or restores values from
                        // the previous relation.
                        snmainfUpdateParam =
                            this.genSNmainfUpdateParamAudit(mainfileid, row, statusCalHelper, invCounter, maxrelid,
                                rollbackInfo, snMaxMoveTrackInfo, false);
                        // 主档信息反写
                        try {
                            // The JSON snapshot saved by operateSNDataAudit holds the no-condition
                            // fields as they were before that audit.
                            String mainFileOld = row.getString("mainfileold");
                            if (StringUtils.isNotEmpty(mainFileOld)) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> oldValueMap =
                                    (Map<String, Object>)SerializationUtils.fromJsonString(mainFileOld, Map.class);
                                // Values are added in JSON key order, and the field list follows
                                // the same order, so SET columns and parameters line up; the
                                // master-file id goes last for the WHERE.
                                List<Object> param = new ArrayList<>(oldValueMap.size());
                                StringBuilder updateFieldsBuilder = new StringBuilder();
                                // Builds the comma-separated field list while converting each
                                // value.
                                for (Map.Entry<String, Object> oldValueEntry : oldValueMap.entrySet()) {
                                    String updateField = oldValueEntry.getKey();
                                    Object value = oldValueEntry.getValue();
                                    if (updateFieldsBuilder.length() > 0) {
                                        updateFieldsBuilder.append(",");
                                    }
                                    updateFieldsBuilder.append(updateField);
                                    // Values are converted to the property's Java type, with nulls
                                    // allowed when the property allows them.
                                    if (allFields.containsKey(updateField)) {
                                        IDataEntityProperty property = allFields.get(updateField);
                                        Class<?> propertyType = property.getPropertyType();
                                        // 多语言字段直接使用原值
                                        if (propertyType == ILocaleString.class) {
                                            // Multilingual values are passed through without
                                            // conversion.
                                            param.add(value);
                                        } else {
                                            param.add(ObjectConverter.convert(value, propertyType, property.isEnableNull()));
                                        }
                                    }
                                }
                                // Master-file id last, for the WHERE clause.
                                param.add(mainfileid);
                                // Rows with the same field list, for example "a,b", share a list
                                // and run as one batch.
                                List<Object[]> paramList = updateParamMap.computeIfAbsent(updateFieldsBuilder.toString(),
                                    k -> new ArrayList<>());
                                paramList.add(param.toArray());
                                // A full list is written and cleared at once; the rest are written
                                // after the main master-file updates.
                                if (paramList.size() == 1000) {
                                    this.updateMainFileNoConditionFields(updateFieldsBuilder.toString(), paramList);
                                    paramList.clear();
                                }
                            }
                        } catch (Exception e) {
                            // Restore failures are only logged, so the main unaudit still
                            // completes.
                            logger.error("批号主档反写有误", e);
                        }
                        break;
                    default:
                        break;
                }
                // Both unsubmit and unaudit parameters go through the SQL chosen before the loop.
                snmainfUpdateParams.add(snmainfUpdateParam);
                if (snmainfUpdateParams.size() == 1000) {
                    executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
                }
            }

            // Rows without a relation id have no relation to delete.
            if (isEmpty(relid)) {
                continue;
            } else {
                // A relation is deleted when its master file is deleted, when no final audit trail
                // exists, or when the final audit id is not newer: final 500 and relid 500
                // deletes, final 600 and relid 500 keeps.
                if (delTrackrelFlag || isEmpty(finalaudittrailid) || finalaudittrailid <= relid) {
                    delTrackrelFlag = true;
                }
                if (delTrackrelFlag) {
                    sntrackrelDeleteIds.add(relid);
                }
            }
        }
        // Deletion goes through DeleteServiceHelper rather than direct SQL.
        if (snmainfDeleteIds.size() > 0) {
            DeleteServiceHelper.delete("bd_snmainfile", new QFilter("id", "in", snmainfDeleteIds).toArray());
        }
        // Master-file updates run before the restore updates, so restored fields overwrite values
        // written by the main update.
        if (snmainfUpdateParams.size() > 0) {
            executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
        }
        // Restore groups that did not reach 1000 rows are written here; errors are logged only.
        try {
            for (Map.Entry<String, List<Object[]>> updateParamEntry : updateParamMap.entrySet()) {
                this.updateMainFileNoConditionFields(updateParamEntry.getKey(), updateParamEntry.getValue());
            }
        } catch (Exception e) {
            logger.error("批号主档反写有误", e);
        }
        // 更新序列异动信息单据状态为A
        SqlBuilder sntrackUpdateSqlBuilder = new SqlBuilder();
        // Every header of these bills and entries goes back to "A" with no audit date, whatever
        // its previous status.
        sntrackUpdateSqlBuilder.append("update t_bd_snmovetrack set fbillstatus = ?,fauditdate = null where ", "A")
            .appendIn("fbillid", this.handleBillIdsArray).append(" and ", new Object[0])
            .appendIn("fbillentryid", this.billentriesMap.keySet().toArray());
        DB.execute(DBRoute.basedata, sntrackUpdateSqlBuilder);
        // Unaudit also removes relations from other bills whose headers are now "A" and whose
        // relation is newer than the master file's restored final audit trail.
        if (seqoperate.equals("4")) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Joins this bill's headers, their master files and those master files' relations on
            // other bills, comparing relation ids against the final audit trail.
            sqlBuilder.append("select r2.fid as relid from t_bd_snmovetrack t", new Object[0])
                .append(" join t_bd_snmovetrack_rel r on t.fid = r.ftrackid", new Object[0])
                .append(" join t_bd_snmainfile m on m.fid = r.fsnmainfileid", new Object[0])
                .append(" join t_bd_snmovetrack_rel r2 on m.fid = r2.fsnmainfileid and m.ffinalaudittrailid < r2.fid",
                    new Object[0])
                .append(
                    " join t_bd_snmovetrack t2 on r2.ftrackid = t2.fid and t2.fbillid <> t.fbillid and t2.fbillstatus = ?",
                    "A")
                .append(" where ", new Object[0]).appendIn("t.fbillid", this.handleBillIdsArray)
                .append(" and t.fbillentrytype = ?", this.entrytype)
                .append(" and t.fsnmainfileid = 0 and t.fbillstatus = ?", "A");
            // Read through the "sys" route and closed by the try block.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sqlBuilder)) {
                dataSet.forEach((row) -> {
                    sntrackrelDeleteIds.add(row.getLong("relid"));
                });
            }
        }
        // All collected relation ids are deleted in one call.
        if (sntrackrelDeleteIds.size() > 0) {
            DeleteServiceHelper.delete("bd_snmovetrack_rel",
                new QFilter("id", "in", sntrackrelDeleteIds).toArray());
        }

        // 更新序列号主档状态
        BillSNRelationHelper.updSnMainByTrack(snMainIds);
    }

    /**
     * Runs one batched UPDATE on t_bd_snmainfile setting the given comma-separated fields; each
     * parameter row holds their values in the same order, then the master-file id.
     */
    private void updateMainFileNoConditionFields(String updateFields, List<Object[]> paramList) {
        // Nothing to write for empty input or an empty field list.
        if (paramList == null || paramList.isEmpty() || StringUtils.isEmpty(updateFields)) {
            return;
        }
        Map<String, IDataEntityProperty> allFields =
            MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
        // SET columns use the metadata alias of each field; the order must match the parameter
        // rows built in operateSNDataUnHandle.
        StringBuilder sql = new StringBuilder("update t_bd_snmainfile set ");
        String[] updateFieldArr = updateFields.split(",");
        for (int i = 0; i < updateFieldArr.length; i++) {
            String updateField = updateFieldArr[i];
            if (i > 0) {
                sql.append(",");
            }
            // Fields unknown to the metadata add no SET clause.
            if (allFields.containsKey(updateField)) {
                sql.append(allFields.get(updateField).getAlias()).append(" = ? ");
            }
        }
        // Master-file id is the last parameter of each row.
        sql.append(" where fid = ? ");
        // The batch runs on the basedata route and the list is cleared afterwards.
        executeBatchSql(paramList, sql.toString());

    }

    /**
     * Loads, for each master file, the relation named by its maxrelid, returning master-file id to
     * that relation row, or null when none exist.
     */
    private Map<Long, DynamicObject> getMainFileMoveTrackExtCol(DataSet snDataSet) {
        List<Long> maxTrackFids = new ArrayList<>();
        // Consumes the dataset passed in, which is why the caller passes a copy.
        for (Row row : snDataSet) {
            Long maxTrackId = row.getLong("maxrelid");
            if (!isEmpty(maxTrackId)) {
                maxTrackFids.add(maxTrackId);
            }
        }
        // Without any previous relation, callers get null and fall back to blank or null values.
        if (maxTrackFids.size() > 0) {
            StringBuilder queryCols = new StringBuilder();
            // Each mapped track-relation field is selected once.
            Set<String> moveTrackCols = new HashSet<>(this.mainFileUpdate.size());
            for (DynamicObject object : this.mainFileUpdate) {
                String moveTrackCol = object.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                queryCols.append(moveTrackCol).append(",");
            }
            // snmainfileid is the key of the result map, alongside the relation and track ids.
            queryCols.append("snmainfileid,id,trackid");
            // Relations are loaded by the previous relation ids.
            DynamicObjectCollection moveTracks =
                QueryServiceHelper.query("bd_snmovetrack_rel", queryCols.toString(), new QFilter[] {
                    new QFilter("id", "in", maxTrackFids)});
            Map<Long, DynamicObject> result = new HashMap<>();
            // One entry per master file; with duplicates, the last one wins.
            if (moveTracks != null && moveTracks.size() > 0) {
                moveTracks.forEach(
                    moveTrack -> result.put(moveTrack.getLong("snmainfileid"), moveTrack));
                return result;
            }
        }
        // null rather than an empty map; getUnAuditExtColValue treats a null snapshot as no
        // previous value.
        return null;
    }

    /**
     * 根据需求单分录id 进行匹配
     * 
     * @param entryId 分录id
     * @param reqAttr 存储需求单信息
     * @return 回退移动后主档的信息
     */
    private Map<String, Object> getRollBackReqBillMap(Long entryId, Map<String, Object> reqAttr) {
        // Walks up the requirement-source chain: entry 10's map names source 20 without
        // occupy-move, entry 20's map is occupy-move, so entry 20's map is returned. If entry 20
        // had no map, entry 10's map would be returned instead.
        Map<String, Object> map = this.reqbillMap.get(entryId);
        // An entry without a requirement source returns reqAttr, an empty map at the first call
        // and the previous level's map on recursion.
        if (map == null || map.isEmpty()) {
            return reqAttr;
        }
        // A source marked occupy-move ends the walk with that level's attributes.
        Boolean srcIsOccupyMove = (Boolean)map.get("srcisoccupymove");
        if (srcIsOccupyMove) {
            return map;
        }
        // Source entry id for the next level; a missing id also ends the walk with reqAttr.
        Long srcEntryId = (Long)map.get("srcentryid");
        if (srcEntryId == null) {
            return reqAttr;
        }
        // The current map becomes the fallback result for the next level.
        return this.getRollBackReqBillMap(srcEntryId, map);
    }

    /**
     * Audits staged rows: adds the operation's inventory counters, advances the final audit trail,
     * accumulates mapped values, snapshots no-condition fields, then marks track headers "C".
     */
    private void operateSNDataAudit(DataSet serialNumberDataSet, Map<Long, Long> invaccMap, String balancetype) {

        // 获取库存计数
        InvCounterEntity invCounter = SNBillConfigHelper.getInvCounterEntity(this.opeAttrMap);

        // The status helper is reused for every row, sharing its status cache.
        SNMainFileStatusCalHelper statusCalHelper = new SNMainFileStatusCalHelper();
        // snmainfUpdate
        List<Object[]> snmainfUpdateParams = new ArrayList<>(1000);
        // 需要更新的序列号主档ID
        List<Long> snMainIds = new ArrayList<>(16);

        // SQL includes mapped and no-condition fields, matching genSNmainfUpdateParamAudit with
        // isAudit true.
        String snmainfUpdateSql = this.buildSNmainfUpdateSqlAudit();
        // Snapshot JSON of no-condition fields is stored on the relation row given by the final
        // audit trail id.
        String updateSNTrackRelSql = "update t_bd_snmovetrack_rel set fmainfile_old = ? where fid = ?";
        List<Object[]> updateSNTrackRelParams = new ArrayList<>(1000);
        // Every master file is added for the final status refresh, including requirement-bill
        // rows.
        for (Row row : serialNumberDataSet) {
            Long mainfileid = row.getLong("mainfileid");
            snMainIds.add(mainfileid);
            Long relid = row.getLong("relid");
            Long finalaudittrailid = row.getLong("finalaudittrailid");
            // Missing final audit trail is treated as 0.
            finalaudittrailid = finalaudittrailid == null ? Long.valueOf(0L) : finalaudittrailid;
            // For non-requirement bills the trail only moves forward: final 300 with relid 450
            // becomes 450, final 500 with relid 450 stays 500.
            if (!this.isreqbill && (isEmpty(finalaudittrailid) || finalaudittrailid < relid)) {
                finalaudittrailid = relid;
            }
            // isAudit true overwrites or adds mapped values and appends no-condition values from
            // the entry row.
            Object[] snmainfUpdateParam =
                this.genSNmainfUpdateParamAudit(mainfileid, row, statusCalHelper, invCounter, finalaudittrailid, null,
                    null, true);
            snmainfUpdateParams.add(snmainfUpdateParam);
            // Master-file updates are written only for non-requirement bills; requirement-bill
            // master files are refreshed only through BillSNRelationHelper.
            if (!this.isreqbill && snmainfUpdateParams.size() == 1000) {
                executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
            }
            // Current values of no-condition fields, read from "m_" columns, are serialized before
            // they are overwritten, so unaudit can restore them.
            if (!this.isreqbill && !snMainFileNoConditionMap.isEmpty()) {
                Map<String, Object> mainFileMap = new HashMap<>(snMainFileNoConditionMap.size());
                for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                    mainFileMap.put(mainFileCol, row.get(MAINFILE_TAG + mainFileCol));
                }
                // The snapshot is keyed by the final audit trail id, which may be another relation
                // when the trail did not advance.
                updateSNTrackRelParams.add(new Object[] {SerializationUtils.toJsonString(mainFileMap), finalaudittrailid});
                if (updateSNTrackRelParams.size() == 1000) {
                    executeBatchSql(updateSNTrackRelParams, updateSNTrackRelSql);
                }
            }
        }

        // Remaining rows below 1000 are flushed here, for non-requirement bills only.
        if (!this.isreqbill && snmainfUpdateParams.size() > 0) {
            executeBatchSql(snmainfUpdateParams, snmainfUpdateSql);
        }
        if (!this.isreqbill && updateSNTrackRelParams.size() > 0) {
            executeBatchSql(updateSNTrackRelParams, updateSNTrackRelSql);
        }

        // Only headers still "B" are changed, so auditing twice does not update them again.
        String sntrackUpdateSql = this.getSNTrackUpdateSqlAudit(isreqbill);
        List<Object[]> sntrackUpdateParams = new ArrayList<>(1000);

        // Each kept entry's header is updated even when no serial row was read for it.
        for (Map.Entry<Long, DynamicObject> billentry : this.billentriesMap.entrySet()) {
            Long entryid = billentry.getKey();
            Long billid = billentry.getValue().getLong("id");
            // Entries without a positive balance row get account id 0.
            Long invaccid = invaccMap.getOrDefault(entryid, 0L);
            // A new Date is created per entry, so audit dates can differ slightly within one run.
            Object[] sntrackUpdateParam =
                this.getSNTrackUpdateParamAudit(invCounter, billid, entryid, balancetype, invaccid, new Date());
            sntrackUpdateParams.add(sntrackUpdateParam);
            if (sntrackUpdateParams.size() == 1000) {
                executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
            }
        }
        // 更新序列异动信息单据状态为C

        if (sntrackUpdateParams.size() > 0) {
            executeBatchSql(sntrackUpdateParams, sntrackUpdateSql);
        }

        // 更新序列号主档状态
        BillSNRelationHelper.updSnMainByTrack(snMainIds);
    }

    private String buildSNmainfUpdateFinalAuditTrailIdSqlAudit() {
        return "update t_bd_snmainfile set ffinalaudittrailid = ? where fid = ?";
    }

    /**
     * Sets the relation entry handle status on the scm route for entries of these bills, bill type
     * and entry key.
     */
    private void updBillSnRelTo(String targetStatus) {
        // Relation tables are read and written on the "scm" route, unlike the track and
        // master-file tables.
        DBRoute route = DBRoute.of("scm");
        List<Long> updEntryids = new ArrayList<>(1000);
        SqlBuilder selectBuilder = new SqlBuilder();
        // Only entries not already in the target status are selected, so unchanged rows are not
        // rewritten.
        selectBuilder.append("select e.fentryid as entryid", new Object[0])
            .append(" from t_sbs_billsqnrelation b join t_sbs_billsqnrelation_e e on b.fid = e.fid", new Object[0])
            .append(" where ", new Object[0]).appendIn("b.fbillid", this.handleBillIdsArray)
            .append(" and b.fbilltype = ?", this.billtype).append(" and b.fentrykey = ?", this.entrytype)
            .append(" and e.fhandlestatus <> ?", targetStatus);
        // Closed by the following try block.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), route, selectBuilder)) {
            dataSet.forEach((row) -> {
                updEntryids.add(row.getLong("entryid"));
            });
        }
        // No statement runs when every entry already has the target status.
        if (!updEntryids.isEmpty()) {
            SqlBuilder updateBuilder = new SqlBuilder();
            // One UPDATE with an IN list over all collected entry ids.
            updateBuilder
                .append("update t_sbs_billsqnrelation_e set fhandlestatus = ? where ", new Object[] {targetStatus})
                .appendIn("fentryid", updEntryids.toArray());

            DB.execute(route, updateBuilder);
        }
    }

    /**
     * 20 fixed columns, then extension fields, then mapped fields; genSNmainfInsertParam must fill
     * values in exactly this order.
     */
    private String buildSNmainfInsertSql() {
        StringBuilder builder = new StringBuilder();
        builder.append(
            "insert into t_bd_snmainfile(" + "fid,fnumber,fmaterialid,finvorgid,flotnumber,fsnstatus,fisimport,fsbillinvfluctuation,"
                + "fbillid,fsourcebillentryid,fsourcebilltype,fsourcebillentrytype,foccupybillid,foccupybillentryid,foccupybilltype,foccupybillentrytype,fenable,fstatus,fmasterfiletypeid,fmasterid");
        // Column aliases come from metadata, so each configured target field must exist on the
        // master-file entity.
        Map<String, IDataEntityProperty> mainFileFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
        // LinkedHashMap key order here matches the value order read in genSNmainfInsertParam.
        if (this.snmainfExtRelMaps.size() > 0) {
            for (String tarcol : this.snmainfExtRelMaps.keySet()) {
                builder.append(',').append(mainFileFieldTypes.get(tarcol).getAlias());
            }
        }
        if (this.snmainfMaps.size() > 0) {
            for (String tarcol : this.snmainfMaps.keySet()) {
                builder.append(',').append(mainFileFieldTypes.get(tarcol).getAlias());
            }
        }
        // Placeholder count equals the column count, for example 22 with one extension and one
        // mapped field.
        builder.append(") values(")
            .append(String.join(",", Collections.nCopies(
                20 + this.snmainfExtRelMaps.size() + this.snmainfMaps.size(), "?")))
            .append(')');
        return builder.toString();
    }

    /**
     * Fills the insert parameters for a new master file created and occupied by this bill entry.
     */
    private Object[] genSNmainfInsertParam(Row row, String snstatus, Long mainfileid) {
        Long billid = row.getLong("billid");
        Long entryid = row.getLong("entryid");
        // 如果序列号的组织为空则使用当前组织
        Long invorgid = row.getLong("sninvorg");
        // Serial organisation falls back to the entry organisation when empty.
        if (isEmpty(invorgid)) {
            invorgid = row.getLong("invorgid");
        }
        // Entry row is needed for mapped fields read from the bill rather than the relation row.
        DynamicObject billentry = this.billentriesMap.get(entryid);
        // Array length must match buildSNmainfInsertSql's placeholder count.
        Object[] snmainfInsertParam =
            new Object[20 + this.snmainfExtRelMaps.size() + this.snmainfMaps.size()];
        snmainfInsertParam[0] = mainfileid;
        snmainfInsertParam[1] = row.getString("snnumber");
        snmainfInsertParam[2] = row.getLong("materialmasterid");
        snmainfInsertParam[3] = invorgid;
        snmainfInsertParam[4] = row.getString("lotnum");
        snmainfInsertParam[5] = snstatus;
        // New master files created from a bill are marked as not imported, which lets unsubmit and
        // unaudit delete them.
        snmainfInsertParam[6] = Boolean.FALSE;
        // Stock fluctuation from the operation attributes, later used for status calculations.
        snmainfInsertParam[7] = this.opeAttrMap.get("invflu");
        snmainfInsertParam[8] = billid;
        snmainfInsertParam[9] = entryid;
        snmainfInsertParam[10] = this.billtype;
        snmainfInsertParam[11] = this.entrytype;
        // 当提交时，占用单据信息为当前单据信息
        snmainfInsertParam[12] = billid;
        // Occupation fields repeat the source bill, so the new master file starts occupied by the
        // entry that created it.
        snmainfInsertParam[13] = entryid;
        snmainfInsertParam[14] = this.billtype;
        snmainfInsertParam[15] = this.entrytype;
        // 启用状态
        snmainfInsertParam[16] = "1";
        // Enable flag "1" and data status "C" are fixed for every new master file.
        snmainfInsertParam[17] = "C";
        snmainfInsertParam[18] = this.masterfiletypeid;
        // fmasterid is set to the record's own id.
        snmainfInsertParam[19] = mainfileid;
        // Extension values come from the relation row under their stripped names; mapped values
        // come from the entry row.
        int i = 20;
        // Iteration order matches the column order of buildSNmainfInsertSql.
        for (String billsncol : this.snmainfExtRelMaps.values()) {
            snmainfInsertParam[i] = row.get(billsncol);
            i++;
        }
        for (String srccol : this.snmainfMaps.values()) {
            snmainfInsertParam[i] = billentry.get(srccol);
            i++;
        }
        return snmainfInsertParam;
    }

    /**
     * Seven parameters: status, four occupation fields, organisation and id, as built by
     * genSNmainfUpdateParamSubmit.
     */
    private String buildSNmainfUpdateSqlSubmit() {
        return "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?,finvorgid = ? where fid = ?";
    }

    /**
     * Six parameters: status, four occupation fields and id.
     */
    private String buildSNmainfUpdateSqlUnsubmit() {
        return "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ? where fid = ?";
    }

    /**
     * Ten fixed SET columns, then mapped fields for non-requirement bills, then id; matches
     * genSNmainfUpdateParamAudit with isAudit false, which adds no no-condition values.
     */
    private String buildSNMainFileUpdateSqlUnAudit() {
        StringBuilder builder = new StringBuilder();
        builder.append(
            "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?, fincreaseinvcounter = ?, fsubstractinvcounter = ?, ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?,ffinalaudittrailid = ?");
        // Same condition as in genSNmainfUpdateParamAudit, so column and value counts agree.
        if (!this.isreqbill && this.mainFileUpdate != null && this.mainFileUpdate.size() > 0) {
            Map<String, IDataEntityProperty> mainFileFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
            for (DynamicObject object : this.mainFileUpdate) {
                builder.append(", ").append(mainFileFieldTypes.get(object.getString("snmainfilecol")).getAlias())
                    .append(" = ? ");
            }
        }
        // Id goes last in the parameter row.
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * Ten fixed columns, mapped fields, then no-condition fields, then id.
     */
    private String buildSNmainfUpdateSqlAudit() {
        StringBuilder sql = new StringBuilder();
        sql.append(
            "update t_bd_snmainfile set fsnstatus = ?,foccupybillid = ?,foccupybillentryid = ?,foccupybilltype = ?,foccupybillentrytype = ?,fincreaseinvcounter = ?, fsubstractinvcounter = ?, ftraincreaseinvcounter = ?, ftrasubstractinvcounter = ?,ffinalaudittrailid = ? ");
        // Mapped fields are added in mainFileUpdate order, the order the parameters use.
        if (mainFileUpdate.size() > 0) {
            Map<String, IDataEntityProperty> mainFileFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
            for (DynamicObject object : mainFileUpdate) {
                String mainFileCol = object.getString("snmainfilecol");
                sql.append(", ").append(mainFileFieldTypes.get(mainFileCol).getAlias()).append(" = ?");
            }
        }
        // No-condition fields use map key order, matching the values read from the entry row.
        if (!snMainFileNoConditionMap.isEmpty()) {
            Map<String, IDataEntityProperty> mainFileFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmainfile").getAllFields();
            // 未配置匹配但是需要回写字段值
            for (String mainFileCol : snMainFileNoConditionMap.keySet()) {
                sql.append(", ").append(mainFileFieldTypes.get(mainFileCol).getAlias()).append(" = ?");
            }
        }
        // Final placeholder is the master-file id.
        sql.append(" where fid = ?");
        return sql.toString();
    }

    /**
     * Builds the submit update for an existing master file: status and organisation always change,
     * while the occupier changes only when allowed.
     */
    private Object[] genSNmainfUpdateParamSubmit(Long mainfileid, Row row, String snstatus, Boolean occupymove) {
        Long billid = row.getLong("billid");
        Long entryid = row.getLong("entryid");
        // 序列号主档库存组织为空时，取单据上的序列号库存组织
        Long invorg = row.getLong("mfinvorg");
        Long occupyBillId = row.getLong("occupybillid");
        Long occupyBillEntryId = row.getLong("occupybillentryid");
        String occupyBillType = row.getString("occupybilltype");
        String occupyBillEntryType = row.getString("occupybillentrytype");
        // Master file's own organisation is kept when set; otherwise the relation's serial
        // organisation is used.
        if (isEmpty(invorg)) {
            invorg = row.getLong("sninvorg");
        }
        Object[] snmainfUpdateParam = null;
        // 未被占用或占用可移动时，占用单据为当前单据
        if (isEmpty(occupyBillId) || isEmpty(occupyBillEntryId) || occupymove) {
            // Free master file or occupy-move: this entry becomes the occupier.
            snmainfUpdateParam = new Object[7];
            snmainfUpdateParam[0] = snstatus;
            snmainfUpdateParam[1] = billid;
            snmainfUpdateParam[2] = entryid;
            snmainfUpdateParam[3] = this.billtype;
            snmainfUpdateParam[4] = this.entrytype;
            snmainfUpdateParam[5] = invorg;
            snmainfUpdateParam[6] = mainfileid;
        } else {
            // Occupied and occupy-move off: the current occupier is written back unchanged; with
            // occupier bill 7, it stays 7 while status is still set.
            snmainfUpdateParam = new Object[7];
            snmainfUpdateParam[0] = snstatus;
            snmainfUpdateParam[1] = occupyBillId;
            snmainfUpdateParam[2] = occupyBillEntryId;
            snmainfUpdateParam[3] = occupyBillType;
            snmainfUpdateParam[4] = occupyBillEntryType;
            snmainfUpdateParam[5] = invorg;
            snmainfUpdateParam[6] = mainfileid;
        }
        return snmainfUpdateParam;
    }

    /**
     * Builds the unsubmit update: status from current counters, with occupation cleared or handed
     * back to the requirement source.
     */
    private Object[] genSNmainfUpdateParamUnSubmit(Long mainfileid, Row row,
        SNMainFileStatusCalHelper statusCalHelper, Map<String, Object> reqattr) {
        String sbInvFlu = row.getString("sbillinvfluctuation");
        Integer incInvCounter = row.getInteger("increaseinvcounter");
        Integer subInvCounter = row.getInteger("substractinvcounter");
        Integer incTransCounter = row.getInteger("traincreaseinvcounter");
        Integer subTransCounter = row.getInteger("trasubstractinvcounter");
        // Counters are used as stored, since unsubmit does not change them.
        String snstatus = statusCalHelper.calMainFileStatusWithCache(sbInvFlu, incInvCounter, subInvCounter,
            incTransCounter, subTransCounter);
        Long occupybillid = 0L;
        Long occupybillentryid = 0L;
        String occupybilltype = " ";
        String occupybillentrytype = " ";
        // With a requirement source, occupation returns to that source and status follows the
        // source's stock fluctuation.
        if (reqattr != null && !reqattr.isEmpty()) {
            occupybillid = (Long)reqattr.get("srcbillid");
            occupybillentryid = (Long)reqattr.get("srcentryid");
            occupybilltype = (String)reqattr.get("srcbilltype");
            occupybillentrytype = (String)reqattr.get("srcentrykey");
            String srcInvFlu = (String)reqattr.get("srcinvflu");
            // resetStatus never returns null, so a requirement source always overrides the
            // computed status.
            String reStatus = this.resetStatus(srcInvFlu);
            if (reStatus != null) {
                snstatus = reStatus;
            }
        }

        // Order matches buildSNmainfUpdateSqlUnsubmit.
        Object[] snmainfUpdateParam = new Object[6];
        snmainfUpdateParam[0] = snstatus;
        snmainfUpdateParam[1] = occupybillid;
        snmainfUpdateParam[2] = occupybillentryid;
        snmainfUpdateParam[3] = occupybilltype;
        snmainfUpdateParam[4] = occupybillentrytype;
        snmainfUpdateParam[5] = mainfileid;
        return snmainfUpdateParam;
    }

    /**
     * 
     * 序列号主档审核参数生成方法.
     * 
     * @param mainfileid 序列号主档id
     * @param row 序列号关联信息数据行
     * @param statusCalHelper SNMainFileStatusCalHelper
     * @param invCounter 库存计数
     * @param finalaudittrailid 最后审核id
     * @param reqattr 需求单信息
     * @param snMoveTrackInfo 复写主档时序列号异动取值的中间值 反审核时传参 否则为空
     * @param isAudit 是否为审核时调用
     */
    private Object[] genSNmainfUpdateParamAudit(Long mainfileid, Row row,
        SNMainFileStatusCalHelper statusCalHelper, InvCounterEntity invCounter, Long finalaudittrailid,
        Map<String, Object> reqattr, DynamicObject snMoveTrackInfo, boolean isAudit) {
        // Shared by audit and unaudit: audit passes positive counters and unaudit negative ones,
        // for example stored increase 2 plus 1 gives 3, while unaudit's -1 brings it back to 2.
        String sbInvFlu = row.getString("sbillinvfluctuation");
        // Unboxing assumes every counter column is non-null in the row.
        Integer incInvCounter = row.getInteger("increaseinvcounter") + invCounter.getInvIncrease();
        Integer subInvCounter = row.getInteger("substractinvcounter") + invCounter.getInvSubstract();
        Integer incTransCounter = row.getInteger("traincreaseinvcounter") + invCounter.getTransInvIncrease();
        Integer subTransCounter = row.getInteger("trasubstractinvcounter") + invCounter.getTransInvSubstract();
        // Status is computed from the new counters.
        String snstatus = statusCalHelper.calMainFileStatusWithCache(sbInvFlu, incInvCounter, subInvCounter,
            incTransCounter, subTransCounter);
        Long occupybillid = 0L;
        Long occupybillentryid = 0L;
        String occupybilltype = " ";
        String occupybillentrytype = " ";
        // Audit passes null, so occupation is always cleared at audit; unaudit can hand it back to
        // a requirement source.
        if (reqattr != null && !reqattr.isEmpty()) {
            occupybillid = (Long)reqattr.get("srcbillid");
            occupybillentryid = (Long)reqattr.get("srcentryid");
            occupybilltype = (String)reqattr.get("srcbilltype");
            occupybillentrytype = (String)reqattr.get("srcentrykey");
            String srcInvFlu = (String)reqattr.get("srcinvflu");
            String reStatus = this.resetStatus(srcInvFlu);
            if (reStatus != null) {
                snstatus = reStatus;
            }
        }
        // A list is used because the number of mapped and no-condition values varies.
        List<Object> snmainfUpdateParam = new ArrayList<>();
        snmainfUpdateParam.add(snstatus);
        snmainfUpdateParam.add(occupybillid);
        snmainfUpdateParam.add(occupybillentryid);
        snmainfUpdateParam.add(occupybilltype);
        snmainfUpdateParam.add(occupybillentrytype);
        snmainfUpdateParam.add(incInvCounter);
        snmainfUpdateParam.add(subInvCounter);
        snmainfUpdateParam.add(incTransCounter);
        snmainfUpdateParam.add(subTransCounter);
        snmainfUpdateParam.add(finalaudittrailid);
        // Mapped values are added only for non-requirement bills, matching the column list of both
        // SQL builders.
        if (!this.isreqbill && this.mainFileUpdate.size() > 0) {
            for (DynamicObject object : this.mainFileUpdate) {
                // Audit overwrites or adds; unaudit restores or subtracts.
                if (isAudit) {
                    snmainfUpdateParam.add(getAuditExtColValue(object, row));
                } else {
                    snmainfUpdateParam.add(getUnAuditExtColValue(object, row, snMoveTrackInfo));
                }
            }
        }
        // No-condition values come from the entry row at audit; unaudit restores them separately
        // from the JSON snapshot.
        if (isAudit && !this.snMainFileNoConditionMap.isEmpty()) {
            Long entryid = row.getLong("entryid");
            DynamicObject billEntry = billentriesMap.get(entryid);
            for (String billCol : snMainFileNoConditionMap.values()) {
                snmainfUpdateParam.add(billEntry.get(billCol));
            }
        }
        // Id last, for the WHERE clause.
        snmainfUpdateParam.add(mainfileid);
        return snmainfUpdateParam.toArray();
    }

    /**
     * For unaudit: update way empty or "1" restores the previous relation's value; other ways
     * subtract this relation's value from the master file's.
     */
    private Object getUnAuditExtColValue(DynamicObject mapping, Row row, DynamicObject snMoveTrackInfo) {
        String updateWay = mapping.getString("updateway");
        String moveTrackCol = mapping.getString("snmovetrackrelcol");
        String mainFileCol = mapping.getString("snmainfilecol");
        // Text and multilingual text fields get " " instead of null when nothing is restored.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType("bd_snmainfile");
        DynamicProperty mainFileProperty = mainType.getProperty(mainFileCol);
        boolean isText = false;
        // Decides whether " " or null stands for an empty restored value.
        if (mainFileProperty instanceof TextProp || mainFileProperty instanceof MuliLangTextProp) {
            isText = true;
        }
        // Overwrite mode: the previous audited relation provides the value.
        if (StringUtils.isEmpty(updateWay) || "1".equals(updateWay)) {
            // No previous relation: text fields get " ", other fields null.
            if (snMoveTrackInfo == null) {
                return isText ? " " : null;
            } else {
                Object oldTextVal = snMoveTrackInfo.get(moveTrackCol);
                if (isText && oldTextVal == null) {
                    return " ";
                } else {
                    return oldTextVal;
                }
            }
        }
        // Rounding scale comes from the decimal property of the mapped relation column.
        int scale = getColScale(mapping.getString("billsnrelationcol"));
        // Missing values count as zero.
        BigDecimal trackValue =
            row.getBigDecimal(TRACK_TAG + moveTrackCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(TRACK_TAG + moveTrackCol);
        BigDecimal mainFileValue =
            row.getBigDecimal(MAINFILE_TAG + mainFileCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(MAINFILE_TAG + mainFileCol);
        // Master file 10.50 minus relation 2.25 at scale 2 gives 8.25, rounded half up.
        return mainFileValue.subtract(trackValue).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * For audit: overwrite mode returns the relation value; other ways add it to the master file's
     * current value.
     */
    private Object getAuditExtColValue(DynamicObject mapping, Row row) {
        String updateWay = mapping.getString("updateway");
        String moveTrackCol = TRACK_TAG + mapping.getString("snmovetrackrelcol");
        String mainFileCol = mapping.getString("snmainfilecol");
        // Overwrite mode reads the value stored under the "t_" alias.
        if (StringUtils.isEmpty(updateWay) || "1".equals(updateWay)) {
            return row.get(moveTrackCol);
        }
        // Same scale source as the unaudit calculation.
        int scale = getColScale(mapping.getString("billsnrelationcol"));
        BigDecimal trackValue =
            row.getBigDecimal(moveTrackCol) == null ? BigDecimal.ZERO : row.getBigDecimal(moveTrackCol);
        BigDecimal mainFileValue =
            row.getBigDecimal(MAINFILE_TAG + mainFileCol) == null ? BigDecimal.ZERO
                : row.getBigDecimal(MAINFILE_TAG + mainFileCol);
        // Master file 8.25 plus relation 2.25 at scale 2 gives 10.50.
        return mainFileValue.add(trackValue).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Returns the scale of the decimal property named by the last path segment, or 10 for a name
     * without a dot.
     */
    private int getColScale(String relationCol) {
        // "entryentity.qty" splits into two parts, so the scale of property "qty" is used.
        String[] split = relationCol.split("\\.");
        // Cast assumes the property is a decimal property.
        if (split.length > 1) {
            DecimalProp decimalProp =
                (DecimalProp)billRelationProperties.get(split[split.length - 1]);
            return decimalProp.getScale();
        }
        // Default scale when the column has no entity prefix.
        return 10;
    }

    /**
     * Maps a requirement source's stock fluctuation to a master-file status: "1" gives "A",
     * anything else "C", as the inline comments describe.
     */
    private String resetStatus(String invFlu) {
        // Assumes the value is not null.
        if (invFlu.equals("1")) {
            // 数量增加--》可用
            return "A";
        } else if (invFlu.equals("2")) {
            // 数量减少--》不可用
            return "C";
        } else {
            // 非仓库数量--》不可用
            return "C";
        }
    }

    /**
     * Seven fixed columns plus mapped header fields in trackMaps key order, matching
     * genSNTrackInsertParam.
     */
    private String buildSNTrackInsertSql() {
        StringBuilder builder = new StringBuilder();
        builder.append(
            "insert into t_bd_snmovetrack(fid,fsnmainfileid,fbillstatus,fbillid,fbillentryid,fbllentityid,fbillentrytype");
        if (this.trackMaps.size() > 0) {
            Map<String, IDataEntityProperty> fieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            for (String tarcol : this.trackMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias());
            }
        }
        // Placeholder count is 7 plus the mapped field count.
        builder.append(") values(").append(String.join(",", Collections.nCopies(7 + this.trackMaps.size(), "?")))
            .append(')');
        return builder.toString();
    }

    /**
     * New header row: id, master-file marker 0, status "B", bill and entry ids, bill type, entry
     * type, then mapped entry values.
     */
    private Object[] genSNTrackInsertParam(Long billid, Long entryid, Long trackId, Row row) {
        DynamicObject billentry = this.billentriesMap.get(entryid);
        // Length matches buildSNTrackInsertSql's placeholders.
        Object[] sntrackInsertParam = new Object[7 + this.trackMaps.size()];
        sntrackInsertParam[0] = trackId;
        // 0 --》非序列号主档产生
        sntrackInsertParam[1] = 0;
        // B --》序列号异动轨迹状态--》暂存
        sntrackInsertParam[2] = "B";
        // Bill and entry id pair the header with one bill entry; refreshSnmoveTrack looks headers
        // up by this pair.
        sntrackInsertParam[3] = billid;
        sntrackInsertParam[4] = entryid;
        sntrackInsertParam[5] = this.billtype;
        sntrackInsertParam[6] = this.entrytype;
        // Mapped values are read from the entry row in trackMaps value order.
        int i = 7;
        for (String srccol : this.trackMaps.values()) {
            sntrackInsertParam[i] = billentry.get(srccol);
            i++;
        }
        return sntrackInsertParam;
    }

    /**
     * Status first, then mapped fields, then id.
     */
    private String buildSNTrackUpdateSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("update t_bd_snmovetrack set fbillstatus = ?");
        if (this.trackMaps.size() > 0) {
            Map<String, IDataEntityProperty> fieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
            for (String tarcol : this.trackMaps.keySet()) {
                builder.append(',').append(fieldTypes.get(tarcol).getAlias()).append(" = ?");
            }
        }
        // Header id goes last.
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * Resets an existing header to "B" and refreshes its mapped values.
     */
    private Object[] genSNTrackUpdateParam(Long trackid, Long entryid, Row row) {
        DynamicObject billentry = this.billentriesMap.get(entryid);
        // Length is status plus mapped values plus id.
        Object[] sntrackUpdateParam = new Object[2 + this.trackMaps.size()];
        // B --》序列号异动轨迹状态--》暂存
        sntrackUpdateParam[0] = "B";
        // Mapped values follow the status in the same order as the SET columns.
        int i = 1;
        for (String srccol : this.trackMaps.values()) {
            sntrackUpdateParam[i] = billentry.get(srccol);
            i++;
        }
        // Header id last, for the WHERE clause.
        sntrackUpdateParam[i] = trackid;
        return sntrackUpdateParam;
    }

    /**
     * Both statements set status, counters, inventory account, balance type and audit date for the
     * header with this bill and entry that is still in the given status.
     */
    private String getSNTrackUpdateSqlAudit(boolean isreqbill) {
        // Requirement-bill headers are also flagged fisreqbill = '1', which the unaudit maxrelid
        // query uses to skip them.
        if (isreqbill) {
            return "update t_bd_snmovetrack set fisreqbill = '1' ,fbillstatus = ?,fincreaseinvcounter = ?,fsubstractinvcounter = ?,ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,fnowinvaccid = ?,fbalancetype = ?,fauditdate = ? where "
                + "fbillid = ? and fbillentryid = ? and fbillstatus = ?";
        }

        // Standard variant without the requirement-bill flag.
        return "update t_bd_snmovetrack set fbillstatus = ?,fincreaseinvcounter = ?,fsubstractinvcounter = ?,ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,fnowinvaccid = ?,fbalancetype = ?,fauditdate = ? where "
            + "fbillid = ? and fbillentryid = ? and fbillstatus = ?";

    }

    /**
     * Eleven parameters in the order of getSNTrackUpdateSqlAudit: status "C", four counters,
     * account, balance type, date, bill id, entry id and the required current status "B".
     */
    private Object[] getSNTrackUpdateParamAudit(InvCounterEntity invCounter, Long billid, Long entryid,
        String balancetype, Long invaccid, Date auditDate) {
        // Fixed length matching both audit SQL variants.
        Object[] sntrackUpdateParam = new Object[11];
        // C --》序列号异动轨迹状态--》有效
        sntrackUpdateParam[0] = "C";
        // Counters written to the header are the operation's increments, not the master file's
        // totals.
        sntrackUpdateParam[1] = invCounter.getInvIncrease();
        sntrackUpdateParam[2] = invCounter.getInvSubstract();
        sntrackUpdateParam[3] = invCounter.getTransInvIncrease();
        sntrackUpdateParam[4] = invCounter.getTransInvSubstract();
        // Account id 0 means no positive balance row was found for the entry.
        sntrackUpdateParam[5] = invaccid;
        sntrackUpdateParam[6] = balancetype;
        // 审核日期
        sntrackUpdateParam[7] = auditDate;
        // Bill and entry ids identify the header in the WHERE clause.
        sntrackUpdateParam[8] = billid;
        sntrackUpdateParam[9] = entryid;
        // Only headers still "B" are updated.
        sntrackUpdateParam[10] = "B";
        return sntrackUpdateParam;
    }

    /**
     * Id, master file and track columns, then extension fields, then distinct mapped
     * track-relation fields present in the entity.
     */
    private String getSNTrackrelInsertSql() {
        StringBuilder builder = new StringBuilder();
        // Relation rows link one master file to one track header.
        builder.append("insert into t_bd_snmovetrack_rel(fid,fsnmainfileid,ftrackid");
        // Metadata supplies the aliases of extension and mapped fields.
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        // Extension fields come first, in trackExtRelMaps key order.
        if (this.trackExtRelMaps.size() > 0) {
            for (String tarcol : this.trackExtRelMaps.keySet()) {
                builder.append(',').append(moveTrackFieldTypes.get(tarcol).getAlias());
            }
        }
        // Each mapped field appears once even when several mappings name it.
        if (this.snEnterLists.size() > 0) {
            // 添加序列号异动轨迹关系关联序列号交货单上数据字段信息
            Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
            for (DynamicObject obj : this.snEnterLists) {
                String moveTrackCol = obj.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);
                // Fields missing from the relation entity are left out of the column list.
                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    builder.append(",").append(moveTrackFieldTypes.get(moveTrackCol).getAlias());
                }
            }
        }
        // Placeholder count relies on getUpdateCount, which counts the same distinct mapped fields
        // present in the entity.
        builder.append(") values(")
            .append(String.join(",",
                Collections.nCopies(3 + this.trackExtRelMaps.size() + getUpdateCount(), "?")))
            .append(')');
        return builder.toString();
    }

    /**
     * Counts distinct track-relation field names among the mappings that exist in the relation
     * entity: fields a, b, a give 2.
     */
    private int getUpdateCount() {

        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        // The set removes repeated names.
        Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
        int count = 0;
        for (DynamicObject obj : this.snEnterLists) {
            String moveTrackCol = obj.getString("snmovetrackrelcol");
            if (moveTrackCols.contains(moveTrackCol)) {
                continue;
            }
            moveTrackCols.add(moveTrackCol);
            // Each new name in the entity adds one, as the SQL builders skip the others.
            if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Values in the same order as getSNTrackrelInsertSql: relation id, master file, track,
     * extension values, mapped values.
     */
    private Object[] genSNTrackrelInsertParam(Long mainfileid, Long trackid, Long relid, Row row) {
        // Length uses getUpdateCount, matching the placeholder count.
        Object[] sntrackrelInsertParam = new Object[3 + this.trackExtRelMaps.size() + getUpdateCount()];
        sntrackrelInsertParam[0] = relid;
        sntrackrelInsertParam[1] = mainfileid;
        sntrackrelInsertParam[2] = trackid;
        // Extension values are read from the relation row by their stripped names.
        int i = 3;
        for (String billsncol : this.trackExtRelMaps.values()) {
            sntrackrelInsertParam[i] = row.get(billsncol);
            i++;
        }
        // Same metadata check as the SQL builder, so values line up with columns.
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        // 添加序列号异动轨迹关系关联序列号交货单上数据对应值
        Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
        // The first mapping per field supplies its value, as in the SQL builder.
        for (DynamicObject object : this.snEnterLists) {
            String moveTrackCol = object.getString("snmovetrackrelcol");
            if (moveTrackCols.contains(moveTrackCol)) {
                continue;
            }
            moveTrackCols.add(moveTrackCol);
            // Fields missing from the entity get no value, matching the column list.
            if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                sntrackrelInsertParam[i] = getMoveTrackColValue(object, row);
                i++;
            }
        }
        return sntrackrelInsertParam;
    }

    /**
     * 根据字段映射获取轨迹关系需要更新的值
     */
    private Object getMoveTrackColValue(DynamicObject mapping, Row row) {
        String moveTrackCol = mapping.getString("snmovetrackrelcol");
        String updateWay = mapping.getString("updateway");
        String billRelationCol = mapping.getString("billsnrelationcol");
        // Any update way other than empty or "1" is numeric: the value is rounded, and way "3"
        // also negates it.
        if (!StringUtils.isEmpty(updateWay) && !"1".equals(updateWay)) {
            // Scale is taken from the mapped relation column's decimal property.
            int scale = getColScale(billRelationCol);
            // Null becomes zero.
            BigDecimal qty = row.getBigDecimal(moveTrackCol);
            BigDecimal value = qty == null ? BigDecimal.ZERO : qty.setScale(scale, RoundingMode.HALF_UP);
            // 1.235 at scale 2 becomes 1.24, and way "3" gives -1.24.
            if ("3".equals(updateWay)) {
                // 取反
                value = value.negate();
            }
            return value;
        } else {
            // Overwrite mode returns the raw value.
            return row.get(moveTrackCol);
        }

    }

    /**
     * Returns null when there are no extension fields and no mapped field in the relation entity,
     * so callers must check before building parameters.
     */
    private String getSNTrackrelUpdateSql() {
        // Nothing would be set without these fields.
        if (this.trackExtRelMaps.isEmpty() && getUpdateCount() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("update t_bd_snmovetrack_rel set ");
        Map<String, IDataEntityProperty> moveTrackFieldTypes =
            MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
        // The counter decides whether a comma comes before the next SET clause.
        int i = 0;
        for (String tarcol : this.trackExtRelMaps.keySet()) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(moveTrackFieldTypes.get(tarcol).getAlias()).append(" = ?");
            i++;
        }
        if (this.snEnterLists.size() > 0) {
            // 添加序列号异动轨迹关系关联序列号交货单上数据字段
            Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
            for (DynamicObject entry : this.snEnterLists) {
                String moveTrackCol = entry.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);

                // Fields missing from the relation entity are skipped.
                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    if (i > 0) {
                        builder.append(',');
                    }
                    builder.append(moveTrackFieldTypes.get(moveTrackCol).getAlias()).append(" = ?");
                    i++;
                }
            }
        }
        // Relation id goes last.
        builder.append(" where fid = ?");
        return builder.toString();
    }

    /**
     * Extension values, then distinct mapped values, then the relation id, in the same order as
     * getSNTrackrelUpdateSql.
     */
    private Object[] genSNTrackrelUpdateParam(Long relid, Row row) {
        // Length follows getUpdateCount plus one for the id.
        Object[] sntrackrelUpdateParam = new Object[1 + this.trackExtRelMaps.size() + getUpdateCount()];
        // Extension values come first, read from the row by stripped name.
        int i = 0;
        // 添加序列号异动轨迹关系关联序列号交货单上数据对应值
        for (String billsncol : this.trackExtRelMaps.values()) {
            sntrackrelUpdateParam[i] = row.get(billsncol);
            i++;
        }
        // Mapped values use the same first-mapping rule and entity check as the SQL.
        if (this.snEnterLists.size() > 0) {
            Map<String, IDataEntityProperty> moveTrackFieldTypes =
                MetadataServiceHelper.getDataEntityType("bd_snmovetrack_rel").getAllFields();
            // 添加序列号异动轨迹关系关联序列号交货单上数据对应值
            Set<String> moveTrackCols = new HashSet<>(this.snEnterLists.size());
            for (DynamicObject entry : this.snEnterLists) {
                String moveTrackCol = entry.getString("snmovetrackrelcol");
                if (moveTrackCols.contains(moveTrackCol)) {
                    continue;
                }
                moveTrackCols.add(moveTrackCol);

                if (moveTrackFieldTypes.containsKey(moveTrackCol)) {
                    // 添加序列号异动轨迹关系关联序列号交货单上数据对应值
                    sntrackrelUpdateParam[i] = getMoveTrackColValue(entry, row);
                    i++;
                }
            }
        }
        // Relation id last, for the WHERE clause.
        sntrackrelUpdateParam[i] = relid;
        return sntrackrelUpdateParam;
    }

    /**
     * Five columns: master-file id (fid), dimension entry id, sequence, dimension item and
     * dimension number.
     */
    private String buildDimInsertSql() {
        return "insert into t_bd_sndimensionentry(fid,fentryid,fseq,fsndimitem,fsndimnumber) values(?,?,?,?,?)";
    }

    /**
     * The first argument is the master-file id and the second the new dimension entry id, matching
     * fid and fentryid.
     */
    private Object[] genDimInsertParam(Long id, Long entryid, Integer seq, Long sndimitem, String sndimnumber) {
        Object[] dimInsertParam = new Object[5];
        dimInsertParam[0] = id;
        dimInsertParam[1] = entryid;
        dimInsertParam[2] = seq;
        dimInsertParam[3] = sndimitem;
        dimInsertParam[4] = sndimnumber;
        return dimInsertParam;
    }

    /**
     * Runs the batch on the basedata route and then clears the list, so the callers' "size ==
     * 1000" checks start from zero again.
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        // Writes go to the basedata route while several reads use "sys" and relation tables use
        // "scm".
        DB.executeBatch(DBRoute.basedata, sql, params);
        // 移除所有已使用参数
        params.clear();
    }

    /**
     * Null and 0 both mean "no id", as used for master files, relations, occupiers and
     * organisations throughout.
     */
    private static boolean isEmpty(Long id) {
        // Long.equals against 0L compares values, so any Long holding 0 counts as empty.
        return id == null || id.equals(0L);
    }

}
