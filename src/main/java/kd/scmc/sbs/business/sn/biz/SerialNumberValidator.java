/*
 * Checks the serial numbers entered on bill entries against one serial-number rule configuration
 * and records every problem in the ValidateInfoLogger. The only exception is an oversized batch,
 * which throws instead. A factory method creates the instance, and the constructor then resolves
 * column paths from the configuration. The constructor also skips bills already handled for the
 * same entry type, using the map shared between validators, and keeps only entry rows whose
 * material has serial numbers enabled. validateExec then builds one joined DataSet from several
 * sources: bill-serial relations, entry rows, serial main files, dimension main files, move tracks
 * and material inventory info. It walks that DataSet for the submit checks, the unaudit occupancy
 * checks, or both. State loaded in the constructor is read by every later step, so validateExec
 * only works on a constructed instance.
 */
package kd.scmc.sbs.business.sn.biz;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusValidateHelper;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;
import kd.scmc.sbs.common.util.SnLogicFilterUtil;

/**
 * 单据对序列号合法性校验
 */
public class SerialNumberValidator {

    /**
     * 常量
     */
    private static String TRKVAL_PRE = "tkv_";
    /**
     * Column-alias prefixes for track values in generated SQL: tkv_ marks values from the serial's
     * final audit trail, tk_ marks values from this bill's own move track. They are added by
     * buildSnTrackSelectProps and read back with the same prefix in validateTrackColBySubmit and
     * validateOldTrackColBySubmit.
     */
    private static String TRK_PRE = "tk_";

    /**
     * 基本数量总和不超过此值时，按序列号编号过滤主档查询
     */
    private static int CHECK_SNRANGE_LIMIT = 2000;

    /**
     * 批大小，限制单次处理数量
     */
    private static int HANDLE_QTY_LIMIT = 100000;

    /**
     * 维度编号前缀
     */
    private static String DIM_PRE = "dim";
    /**
     * 通过单据实体对象校验
     */
    private boolean dynamicObjectMode = false;
    /**
     * 序列号规则配置
     */
    
    private DynamicObject cfg;
    /**
     * 待处理的匹配序列号的单据id列表
     */
    private List<Long> billIds;
    /**
     * 操作类型
     */

    private String operate;

    /**
     * Shared by the caller across validators and keyed by entry type. Each value holds the bill
     * ids already validated for that entry type, so a second validator for the same entry type
     * skips those bills.
     */
    private Map<String, Set<Long>> hasHandleBillMap;
    /**
     * The set for this entry type taken from the shared map, or a new set that is registered in
     * the map once entries have been loaded.
     */
    private Set<Long> hasHandleBillIds;
    /**
     * Bill ids this instance still has to process. After loading, it is rebuilt to hold only bills
     * with at least one serial-enabled entry, and every later query by bill id uses it.
     */
    private Set<Long> handleBillIds;
    /**
     * Set only in single-object mode; it is the in-memory bill whose entries are validated instead
     * of rows read from the database.
     */
    private DynamicObject billObj;

    /**
     * 收集校验结果
     */
    private ValidateInfoLogger validateInfo;
    /**
     * 业务基础信息
     */

    private Long masterfiletypeid;
    /**
     * Bill type number, entry key and the property paths read from the configuration. entrypathId
     * and seqcol are entrypath plus ".id" and ".seq".
     */
    private String billtype;
    private String entrytype;
    private String entrypath;
    private String entrypathId;
    private String seqcol;
    private String materialcol;
    private String materialmastercol;
    private String invorgcol;
    private String lotnumcol;
    private String snbaseqtycol;

    /**
     * 基本数量总和
     */
    private int allbaseqty = 0;
    /**
     * 操作类型属性map
     */
    private Map<String, Object> opeAttrMap;
    /**
     * 轨迹字段和单据字段的对应关系
     */
    private Map<String, String> trackValMaps;
    /**
     * Display names for each track-value field, read with the keys sntrkvalcolno and
     * sntrkvalsrcbillcolno when a mismatch message is built.
     */
    private Map<String, Map<String, String>> trackValNames;
    /**
     * Move-track field to bill field mapping, compared against the track rows already written for
     * this bill.
     */
    private Map<String, String> trackMaps;
    /**
     * Display names for the trackMaps fields, read with the key sntrackcolno.
     */
    private Map<String, Map<String, String>> trackNames;

    /**
     * Uniqueness scope codes. "2" adds the material master id, "1" the inventory org and "3" the
     * lot number, both to the duplicate key and to the main-file join.
     */
    private Set<String> snUnqctrl;

    /**
     * Dimension sequence number mapped to a map holding the dimension "id" and its "sncheckrange"
     * code set; each dimension appears as a column named dim plus the sequence.
     */
    private Map<Integer, Map<String, Object>> dims;

    /**
     * 分录id与分录行数据的映射
     */
    private Map<Long, DynamicObject> billentriesMap;

    /**
     * 物料主数据id与序列号是否必录标识的映射
     */
    private Map<Long, Boolean> isOutputRequestMaps = new HashMap<Long, Boolean>();
    /**
     * 指定表单及操作类型的序列号校验器构造器
     */

    public static SerialNumberValidator build(DynamicObject cfg, List<Long> billIds, String operate, Map<String,Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
        // All loading happens inside the constructor, so the returned validator is ready for
        // validateExec.
        return new SerialNumberValidator(cfg, billIds, operate, hasHandleBillMap, validateInfo);
    }

    /**
     * 通过单张数据的对象和对应序列号规则，快速创建序列号校验器
     * @param cfg
     * @param billObj
     * @param operate
     * @param hasHandleBillMap
     * @param validateInfo
     * @return
     */
    public static SerialNumberValidator buildBySingleDynamicObject(DynamicObject cfg,DynamicObject billObj, String operate, Map<String,Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
        // Wraps one bill object so it can be validated before, or without, reading the bill from
        // the database.
        return new SerialNumberValidator(cfg, billObj, operate, hasHandleBillMap, validateInfo);
    }

    /**
     * Fields are assigned before buildValidator runs, because it reads cfg, billIds, operate and
     * the shared map.
     */
    private SerialNumberValidator(DynamicObject cfg, List<Long> billIds, String operate, Map<String,Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {

        this.cfg = cfg;
        this.billIds = billIds;
        this.operate = operate;
        this.hasHandleBillMap = hasHandleBillMap;
        this.validateInfo = validateInfo;

        buildValidator();
    }

    /**
     * 通过单张数据的对象和对应序列号规则，快速创建序列号校验器
     * @param cfg
     * @param billObj
     * @param operate
     * @param hasHandleBillMap
     * @param validateInfo
     */
    private SerialNumberValidator(DynamicObject cfg, DynamicObject billObj, String operate, Map<String,Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
        this.cfg = cfg;
        // The bill's primary key must be a Long for this cast; the list always holds exactly one
        // id.
        this.billIds = Collections.singletonList((Long)billObj.getPkValue());
        this.operate = operate;
        this.hasHandleBillMap = hasHandleBillMap;
        this.validateInfo = validateInfo;
        // Makes buildValidator fill entry rows from billObj instead of running a database query.
        this.dynamicObjectMode = true;
        this.billObj = billObj;

        buildValidator();
    }

    private void buildValidator() {

        // The master file type id limits every serial main-file query below to this rule's file
        // type.
        masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");

        billtype = cfg.getDynamicObject("srcbillobj").getString("number");
        entrytype = cfg.getString("srcbillentry");
        // The entry path has one node for an entry or two nodes for a sub-entry;
        // buildBillentriesFromSingleDynamicObj relies on this when walking billObj.
        entrypath = SNBillConfigHelper.getEntryPath(billtype, entrytype);
        entrypathId = entrypath+".id";
        opeAttrMap = SNBillConfigHelper.getCfgOpeAttrMap(cfg, operate);
        seqcol = entrypath +".seq";
        materialcol = SNBillConfigHelper.getMaterialCol(cfg);
        materialmastercol = SNBillConfigHelper.getMaterialMasterCol(cfg);
        // When only the inventory-info material column is configured, the master column is derived
        // from it. For example, "billentry.material" becomes "billentry.material.masterid".
        if(StringUtils.isNotEmpty(materialcol) &&StringUtils.isEmpty(materialmastercol)){
            materialmastercol = materialcol+".masterid";
        }
        invorgcol = SNBillConfigHelper.getInvOrgSrcCol(cfg);
        lotnumcol = SNBillConfigHelper.getLotNumSrcCol(cfg);
        snbaseqtycol = SNBillConfigHelper.getSnBaseqtyCol(cfg);
        // getOrDefault does not insert the new set into the map; the map entry is added at the end
        // of loading, and only when entries were found.
        hasHandleBillIds = hasHandleBillMap.getOrDefault(entrytype,new HashSet<Long>(billIds.size()));

        // Example: billIds {1,2,3} with {2} already handled leaves {1,3} to process.
        handleBillIds = new HashSet<Long>(billIds);
        handleBillIds.removeAll(hasHandleBillIds);

        // With nothing left to process, billentriesMap is left empty so validateExec returns at
        // once. The track maps and dims stay unset in that case.
        if(handleBillIds.isEmpty())
        {
            billentriesMap = Collections.emptyMap();
            return;
        }
        trackValMaps = SNBillConfigHelper.getSNTrackValMaps(cfg);
        trackValNames = SNBillConfigHelper.getSNTrackValColNames(cfg);
        trackMaps = SNBillConfigHelper.getSNTrackMaps(cfg);
        trackNames = SNBillConfigHelper.getSNTrackColNames(cfg);
        snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
        dims = SNBillConfigHelper.getSndims();
        String billSelectProps = buildBillSelectProps();

        DynamicObjectCollection billentries = null;
        if(dynamicObjectMode){
            billentries = buildBillentriesFromSingleDynamicObj(billSelectProps);
        }else{
            QFilter filter = buildBillFilter();
            billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
        }
        
        //只保留物料启用序列号的分录
        billentriesMap = new HashMap<Long, DynamicObject>(billentries.size());
        // handleBillIds is cleared and refilled in the loop, so it ends up holding only bills that
        // have at least one serial-enabled entry.
        if (billentries != null && billentries.size() > 0) {
            handleBillIds.clear();

            for(DynamicObject billentry : billentries)
            {
                Long billId = billentry.getLong("id");
                Long entryId = billentry.getLong(entrypathId);
                // The sum takes absolute values and counts every loaded row, including rows later
                // skipped as not serial-enabled. For example, rows with -3 and 5 add 8.
                allbaseqty += Math.abs(billentry.getInt(snbaseqtycol));
                boolean enableSerial = false;
                // The serial flag is read from the configured inventory-info material where one
                // exists. Otherwise it is looked up from the material master and inventory org
                // pair.
                if(StringUtils.isNotEmpty(materialcol)){
                    Long materialInvId = billentry.getLong(materialcol);
                    DynamicObject materialInvInfo = BusinessDataServiceHelper
                            .loadSingleFromCache(materialInvId,"bd_materialinventoryinfo", "enableserial");
                    if (materialInvInfo != null)
                    {
                        enableSerial = materialInvInfo.getBoolean("enableserial");
                    }
                }
                else{
                    Long materialMasterId = billentry.getLong(materialmastercol);
                    long invOrgId = billentry.getLong(invorgcol);
                    DynamicObject materialInvInfo = SNBillConfigHelper
                            .getMaterialInvInfo(materialMasterId, invOrgId);
                    if(materialInvInfo != null)
                    {
                        enableSerial = materialInvInfo.getBoolean("enableserial");
                    }
                }
                if(!enableSerial)
                {
                    continue;
                }
                // The bill is marked as handled in the shared set as soon as one of its entries
                // qualifies, so later validators for this entry type skip it.
                hasHandleBillIds.add(billId);
                handleBillIds.add(billId);
                billentriesMap.put(entryId, billentry);
            }
            // An existing set was already updated in place, so the set only has to be put into the
            // map when this entry type was new.
            if(!hasHandleBillMap.containsKey(entrytype)) {
                hasHandleBillMap.put(entrytype,hasHandleBillIds);
            }
        }
    }

    /**
     * 构建用于查询的单据条件
     *
     * @return
     */
    private QFilter buildBillFilter() {
        // Only bills still to be handled are queried.
        QFilter filter = new QFilter("id", "in", handleBillIds);
        if(StringUtils.isNotEmpty(materialcol)){//如果物料字段为物料库存信息，则添加物料启用序列号判断
            filter.and(materialcol+".enableserial", "=", Boolean.TRUE);
        }
        // The configured bill filter text is parsed and ANDed in; a null result adds no condition.
        QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
        if (cfgFilter != null) {
            filter.and(cfgFilter);
        }
        return filter;
    }

    /**
     * 获取单据上的序列号动态字段
     * @return
     */
    private Set<String> getBillDynamicCols(){

        // Collects the entry columns the checks read. The same list serves the select string and
        // the copy from an in-memory bill.
        Set<String> selectSourceCols = new HashSet<String>(trackValMaps.size()+6+trackMaps.size());
        //分录行号
        selectSourceCols.add(seqcol);
        if(StringUtils.isNotEmpty(materialcol)){
            selectSourceCols.add(materialcol);
        }
        selectSourceCols.add(invorgcol);
        // An empty lot column means the rule has no lot field, and its value then becomes a blank
        // lot later.
        if(!lotnumcol.isEmpty()){
            selectSourceCols.add(lotnumcol);
        }
        selectSourceCols.add(snbaseqtycol);
        if(trackValMaps.size()>0){
            selectSourceCols.addAll(trackValMaps.values());
        }
        // Bill fields compared with move-track fields are always loaded, so
        // validateOldTrackColBySubmit can read them from billentriesMap.
        selectSourceCols.addAll(trackMaps.values());

        // isinitbill is selected only for these two bill types, which are the only ones for which
        // validateSNMustInput reads it.
        if("im_saloutbill".equals(billtype)||"im_purinbill".equals(billtype)){
            selectSourceCols.add("isinitbill");
        }
        return selectSourceCols;
    }

    private String buildBillSelectProps(){
        // Builds a comma-separated select list starting "id,<entry>.id,", followed by the dynamic
        // columns, the material master column and, when configured, the material's isoutputrequest
        // aliased as isoutputrequest.
        StringBuilder selectPropsBuilder = new StringBuilder("id");
        selectPropsBuilder.append(',').append(entrypathId);
        Set<String> selectSourceCols = getBillDynamicCols();
        selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
        if(StringUtils.isNotEmpty(materialmastercol)){
            selectPropsBuilder.append(',').append(materialmastercol);
        }
        if(StringUtils.isNotEmpty(materialcol)){
            selectPropsBuilder.append(',').append(materialcol).append('.').append("isoutputrequest as isoutputrequest");
        }
        return selectPropsBuilder.toString();
    }

    public void validateExec(){

        // Nothing to validate when no serial-enabled entry remains.
        if(billentriesMap.isEmpty()){
            return;
        }

        // A summed base quantity above 100000 stops the whole validation with an exception instead
        // of a logged message.
        if (allbaseqty > HANDLE_QTY_LIMIT) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("序列号单次处理的数量不能超过%d,请分批处理。",
                                    "SerialNumberValidator_0", "scmc-sbs-form"), HANDLE_QTY_LIMIT));
        }

        // Registers the entry's localized display name with the logger for use in messages about
        // this entry type.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);
        EntityType entrytypeObj = mainEntityType.getAllEntities().get(entrytype);
        if(entrytypeObj != null) {
            String entryName = entrytypeObj.getDisplayName().getLocaleValue();
            validateInfo.putEntryDisplayName(entrytype, entryName);
        }

        /**
         * 校验序列号
         */
        List<String> snServicesList = (List<String>) opeAttrMap.get("snservices");

        if(snServicesList.contains("1")) {
            try (DataSet serialNumberDataSet = getBillSNDataSet(true)) {
                validateSNDataSubmit(serialNumberDataSet);
            }
        }
        if(snServicesList.contains("4")){
            try (DataSet serialNumberDataSet = getBillSNDataSet(false)) {
                validateSNDataUnaudit(serialNumberDataSet);
            }
        }
    }

    /**
     * 获取单据上的整个数据集的序列号关联数据
     * @param issubmit 如果是校验反审核，那么则没有dim数据和master里面的一些实际业务状态
     * @return
     */
    private DataSet getBillSNDataSet(Boolean issubmit) {
        // Schema of an in-memory DataSet of entry rows, used to join relations to material, org,
        // lot and line number.
        RowMeta billentryRowMeta = new RowMeta(new Field[] {
                new Field("billentryid", DataType.LongType),
                new Field("materialmasterid",DataType.LongType),
                new Field("materialid", DataType.LongType),
                new Field("invorgid", DataType.LongType),
                new Field("lotnum", DataType.StringType),
                new Field("entrylineseq", DataType.IntegerType) });

        // The per-entry loop below appends one row per serial-enabled entry to this builder.
        DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        Set<Long> materialmasterids = new HashSet<Long>(billentriesMap.size());
        Set<Long> materialids = new HashSet<Long>(billentriesMap.size());
        for (DynamicObject billentry : billentriesMap.values()) {
            Long billentryid = billentry.getLong(entrypathId);
            Long invorgid = billentry.getLong(invorgcol);
            Long materialid = null;
            Long materialmasterid= null;
            // Both the material master id and the inventory-info id are resolved for each entry,
            // whichever of the two columns is configured.
            if(StringUtils.isNotEmpty(materialmastercol)){
                materialmasterid = billentry.getLong(materialmastercol);
                if(StringUtils.isEmpty(materialcol)){
                    materialid = SNBillConfigHelper
                            .getMaterialInvInfoId(materialmasterid, invorgid);
                }
                else {
                    materialid = billentry.getLong(materialcol);
                }
            }
            else{
                materialid = billentry.getLong(materialcol);
                materialmasterid = SNBillConfigHelper.getMaterialMasterId(materialid);
            }
            Integer entrylineseq = billentry.getInt(seqcol);
            String lotnum = null;
            if (!(lotnumcol.isEmpty())) {
                lotnum = billentry.getString(lotnumcol);
            } else {
                lotnum = null;
            }
            // Missing or empty lot numbers become a single space, so every row carries a non-empty
            // lotnum for the lot join and the uniqueness key.
            if (lotnum == null || lotnum.isEmpty()) {
                lotnum = " ";
            }
            materialmasterids.add(materialmasterid);
            // An inventory-info id of 0 means no info row was found, so that master is marked as
            // not requiring output. Other ids are looked up together in one query below.
            if(materialid.equals(0L)) {
                isOutputRequestMaps.put(materialmasterid,false);
            }else{
                materialids.add(materialid);
            }
            billentryDsBuilder.append(new Object[] { billentryid, materialmasterid, materialid, invorgid, lotnum,entrylineseq });
        }

        if(!materialids.isEmpty()) {
            // Fills isOutputRequestMaps keyed by material master id; validateSNMustInput reads it
            // through the entry's master column.
            DynamicObjectCollection materialInvInfos = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,isoutputrequest",new QFilter[]{new QFilter("id","in",materialids)});
            if(materialInvInfos != null && !materialInvInfos.isEmpty()) {
                for (DynamicObject materialInvInfo : materialInvInfos) {
                    isOutputRequestMaps.put(materialInvInfo.getLong("masterid"), materialInvInfo.getBoolean("isoutputrequest"));
                }
            }
        }
        DataSet billentryDataSet = billentryDsBuilder.build();

        //关联序列号关系信息：同一个单据分录行，可能有多个序列号
        List<String> billSnRelationFixCols = Arrays.asList(new String[] {
                "billtype", "billid", "entrykey", "entryid"
                , "srcbilltype", "srcbillid", "srcentrykey", "srcentryid"
                ,"srcisreq", "snnumber","snrelentryid","handlestatus"});
        // Holds the dimN column names; it is reused below as the projection for collecting
        // dimension numbers.
        List<String> billSnRelationDimCols = new ArrayList<String>(dims.size() + 1);
        List<String> billSnRelationCols = new ArrayList<String>(billSnRelationFixCols.size() + dims.size());
        billSnRelationCols.addAll(billSnRelationFixCols);

        if(!(dims.isEmpty())){
            for(Integer dimseq : dims.keySet()){
                billSnRelationDimCols.add(DIM_PRE + dimseq);
            }
        }
        billSnRelationCols.addAll(billSnRelationDimCols);

        // Serial relation rows for the handled bills of this bill type and entry type, including
        // the dimension columns.
        DataSet billSnRelationDataSet = BillSNRelationHelper.getBillEntrySNRelationDataSet(handleBillIds,billtype,entrytype,dims);

        // The join with the entry rows drops relations whose entries were not loaded. sninvorg
        // takes the entry's inventory org whenever the relation's own org is null or 0.
        DataSet billSnRelWithMatDataSet = billSnRelationDataSet.join(billentryDataSet)
                .on("entryid", "billentryid")
                .select(billSnRelationCols.toArray(new String[billSnRelationCols.size()]
                ), new String[]{
                        "materialmasterid", "materialid", "invorgid", "lotnum", "entrylineseq"
                        , "case when sninvorg is null or sninvorg = 0 then invorgid else sninvorg end sninvorg"
                })
                .finish()
                .filter("entrylineseq is not null");

        /**
         * 查询单据体关联的序号状态信息
         */
        Set<String> snumbers = new HashSet<String>(CHECK_SNRANGE_LIMIT);
        // Only submit needs dimension numbers. One set is created for each sequence number from 1
        // to dims.size().
        Map<Integer, Set<String>> dimnumbersMap = new HashMap<Integer, Set<String>>(dims.size());
        if(issubmit){
            for(Integer i = 1; i <= dims.size(); i++){
                dimnumbersMap.put(i,new HashSet<String>(CHECK_SNRANGE_LIMIT));
            }
        }
        // For a summed base quantity of at most 2000, the distinct serial and dimension numbers
        // are collected to narrow the main-file queries. Above that limit, all main files of the
        // file type are read.
        if (allbaseqty <= CHECK_SNRANGE_LIMIT) {
            // snnumber is added to the projection only now, after billSnRelationCols was built, so
            // the join columns above are not affected.
            billSnRelationDimCols.add("snnumber");
            // A copy is iterated so billSnRelWithMatDataSet itself is not consumed by this loop
            // and can still be joined.
            try(DataSet copyDataSet = billSnRelWithMatDataSet.copy().select(billSnRelationDimCols.toArray(new String[billSnRelationDimCols.size()]))){
                copyDataSet.forEach(row -> {
                    snumbers.add(row.getString("snnumber"));
                    if(issubmit) {
                        for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                            Integer seq = dim.getKey();
                            String dimkey = DIM_PRE + seq;
                            String dimnum = row.getString(dimkey);
                            if (dimnum == null || dimnum.isEmpty()) {
                                continue;
                            } else {
                                dimnumbersMap.get(seq).add(row.getString(dimkey));
                            }
                        }
                    }
                });
            }
        }

        // Selects each serial main file with its material, org, lot, final audit trail, occupying
        // bill and entry, and status.
        SqlBuilder snmainFileSqlBuilder = new SqlBuilder();

        snmainFileSqlBuilder.append("select ts.fid as mainfileid,ts.fnumber as mfsnnumber"
                        + ", ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,ts.flotnumber as mflotnumber"
                        +",ts.ffinalaudittrailid as finalaudittrailid,ts.foccupybillid as occupybillid,ts.foccupybilltype as occupybilltype"
                        +",ts.foccupybillentryid as occupybillentryid,ts.foccupybillentrytype as occupybillentrytype,ts.fsnstatus as snstatus");

        // When track values are configured, the main file is joined through its final audit trail
        // to the move track, so that track's fields come back as tkv_ columns.
        if(trackValMaps.size()>0) {
            String trkvalSelectProps = buildSnTrackSelectProps("tsm_f.", trackValMaps.keySet(), TRKVAL_PRE);
            snmainFileSqlBuilder
                    .append(trkvalSelectProps)
                    .append(" from t_bd_snmainfile ts")
                    .append(" left join t_bd_snmovetrack_rel tsr")
                    .append(" on ts.ffinalaudittrailid = tsr.fid")
                    .append(" left join t_bd_snmovetrack tsm_f")
                    .append(" on tsr.ftrackid = tsm_f.fid");
        }
        else{
            snmainFileSqlBuilder
                    .append(" from t_bd_snmainfile ts");
        }
        snmainFileSqlBuilder
                .append(" where ")
                .append("ts.fmasterfiletypeid = ?", masterfiletypeid);
        // The IN list on serial numbers is added only in the small-batch case and only when
        // numbers were collected.
        if(allbaseqty <= CHECK_SNRANGE_LIMIT && snumbers.size() > 0) {
            snmainFileSqlBuilder
                    .append(" and ");
            snmainFileSqlBuilder.appendIn("ts.fnumber",snumbers.toArray());
        }
        // When uniqueness includes the material, only main files of the materials on these bills
        // are read.
        if(snUnqctrl.contains("2")) {
            snmainFileSqlBuilder
                    .append(" and ");
            snmainFileSqlBuilder.appendIn("ts.fmaterialid", materialmasterids.toArray());
        }
        DataSet snMainFileDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmainFileSqlBuilder);
        // Rows join on the serial number plus one extra key per scope code. For example, codes
        // {"2","3"} also match material master and lot; a row with no match keeps null main-file
        // columns.
        JoinDataSet joinDataSet = billSnRelWithMatDataSet.leftJoin(snMainFileDataSet).on("snnumber", "mfsnnumber");
        for(String unqctrl : snUnqctrl){
            if(unqctrl.equals("2")) {
                joinDataSet = joinDataSet.on("materialmasterid", "mfmaterialid");
            }
            if(unqctrl.equals("1")) {
                joinDataSet = joinDataSet.on("sninvorg", "mfinvorg");
            }
            if(unqctrl.equals("3")) {
                joinDataSet = joinDataSet.on("lotnum", "mflotnumber");
            }
        }
        // All relation and main-file columns are kept. Rows without a serial number are dropped.
        billSnRelWithMatDataSet = joinDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames()
                ,snMainFileDataSet.getRowMeta().getFieldNames())
                .finish()
                .filter("snnumber is not null");

        // Unaudit needs only the relation, the main file and its occupancy, so the dimension,
        // track and material-info joins are skipped.
        if(!issubmit){
            return billSnRelWithMatDataSet;
        }

        // For each dimension, a left join on the dimension number and its own scope codes adds a
        // mfid column. A non-empty mfid means that dimension number already exists in a main file.
        for(Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()){
            Integer seq = dim.getKey();
            String dimkey = DIM_PRE + seq;
            Map<String, Object> dimval = dim.getValue();
            Long dimid = (Long) dimval.get("id");
            Set<String> dimUnqctrls = (Set<String>) dimval.get("sncheckrange");

            // Every alias is suffixed with the dimension key so that several dimensions can be
            // joined onto the same DataSet without their columns clashing.
            StringBuilder dimSelects = new StringBuilder("id as mfid"+dimkey + ",material as mfmaterialid" + dimkey
                    + ",invorg as mfinvorg" + dimkey
                    + ",lotnumber as mflotnumber" + dimkey
                    + ",sndimentity.sndimnumber as mfnumber" + dimkey
            );
            QFilter dimFilter =  new QFilter("sndimentity.sndimitem","=",dimid);
            dimFilter.and("masterfiletype", "=", masterfiletypeid);
            Set<String> dimnums = dimnumbersMap.get(seq);

            if(dimUnqctrls.contains("2")){
                dimFilter.and("material", "in", materialmasterids);
            }

            // As with serial numbers, the dimension query is narrowed by number only in the
            // small-batch case.
            if (allbaseqty <= CHECK_SNRANGE_LIMIT && dimnums.size() > 0) {
                dimFilter.and("sndimentity.sndimnumber", "in", dimnums);
            }
            DataSet dimmainfDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_snmainfile", dimSelects.toString(),dimFilter.toArray(),"");
            JoinDataSet dimJoinDataSet = billSnRelWithMatDataSet.leftJoin(dimmainfDataSet).on(dimkey, "mfnumber" + dimkey);
            for(String unqctrl : dimUnqctrls){
                if(unqctrl.equals("2")) {
                    dimJoinDataSet = dimJoinDataSet.on("materialmasterid", "mfmaterialid" + dimkey);
                }
                if(unqctrl.equals("1")) {
                    // The dimension org key joins on the entry's invorgid, whereas the serial join
                    // above uses sninvorg.
                    dimJoinDataSet = dimJoinDataSet.on("invorgid", "mfinvorg" + dimkey);
                }
                if(unqctrl.equals("3")) {
                    dimJoinDataSet = dimJoinDataSet.on("lotnum", "mflotnumber" + dimkey);
                }
            }
            billSnRelWithMatDataSet = dimJoinDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames()
                    ,new String[]{"mfid"+dimkey}).finish();
        }
        // Reads this bill's own move tracks through their relation rows, with the four inventory
        // counters and the tk_ track fields. It is filtered on t.fsnmainfileid = 0 and joined by
        // relation main file, bill and entry.
        SqlBuilder snmoveTrackSqlBuilder = new SqlBuilder();
        snmoveTrackSqlBuilder.append("select r.fid as relid,r.fsnmainfileid as his_snmainfile"
                + ",t.fbillid as his_billid,t.fbillentryid as his_billentryid,t.fbillstatus as his_billstatus"
                + ",t.fincreaseinvcounter as his_increaseinvcounter,t.fsubstractinvcounter as his_substractinvcounter"
                + ",t.ftraincreaseinvcounter as his_traincreaseinvcounter,t.ftrasubstractinvcounter as his_trasubstractinvcounter");

        if(trackMaps.size()>0) {
            String trkSelectProps = buildSnTrackSelectProps("t.", trackMaps.keySet(), TRK_PRE);
            snmoveTrackSqlBuilder
                    .append(trkSelectProps);
        }
        snmoveTrackSqlBuilder
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid where ")
                .appendIn("t.fbillid",handleBillIds.toArray())
                .append(" and t.fsnmainfileid = 0");
        DataSet snmoveTrackDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmoveTrackSqlBuilder);
        billSnRelWithMatDataSet = billSnRelWithMatDataSet.leftJoin(snmoveTrackDataSet)
                .on("mainfileid","his_snmainfile")
                .on("billid","his_billid")
                .on("entryid","his_billentryid")
                .select(billSnRelWithMatDataSet.getRowMeta().getFieldNames()
                        ,snmoveTrackDataSet.getRowMeta().getFieldNames())
                .finish();

        // Adds each material's sngentimepoint, taken from inventory info with serials enabled, and
        // joins it by inventory-info id.
        DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo",
                "id,sngentimepoint",
                new QFilter("masterid", "in", materialmasterids).and("enableserial", "=", Boolean.TRUE).toArray(),"");
        DataSet result = billSnRelWithMatDataSet.leftJoin(materialInvDataSet).on("materialid", "id")
                .select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] {"sngentimepoint"})
                .finish();
        // Rows are ordered by bill and then entry, so the submit loop meets each entry's serials
        // together.
        return result.orderBy(new String[] {"billid","entryid"});
    }

    /**
     * Maps each move-track field key to its database alias from metadata. Each field yields a
     * fragment such as ",t.<alias> as tk_<key>", and the leading comma lets the result follow the
     * fixed select list.
     */
    private String buildSnTrackSelectProps(String tablepre,Set<String> cols, String colpre){
        StringBuilder propsBuilder = new StringBuilder();
        //获取轨迹字段的数据库别名
        Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
        cols.forEach(col -> {
            String dbCol = fieldTypes.get(col).getAlias();
            propsBuilder
                    .append(',').append(tablepre).append(dbCol).append(" as ").append(colpre).append(col);
        });
        return propsBuilder.toString();
    }

    /**
     * 单据序列号信息校验
     * @param serialNumberDataSet
     */
    private void validateSNDataSubmit(DataSet serialNumberDataSet){

        // Counter values this operation applies, compared below with the counters stored when the
        // serial was last audited.
        InvCounterEntity invCounter = SNBillConfigHelper.getInvCounterEntity(opeAttrMap);
        //扣减库存计数
        int substractinvcounter = invCounter.getInvSubstract();
        //增加库存计数
        int increaseinvcounter = invCounter.getInvIncrease();
        //在途增加库存计数
        int traincreaseinvcounter = invCounter.getTransInvIncrease();
        //在途扣减库存计数
        int trasubstractinvcounter = invCounter.getTransInvSubstract();

        // Direct source rows from the business-flow tracker; when the result is empty, the
        // source-bill check is skipped.
        Map<Long, List<BFRow>> sourceBills = getSourceBills();
        Map<Long, Set<String>> snnumberEntryMap = initSnnumberEntryMap();

        boolean allowsplit = cfg.getBoolean("allowsplit");
        /** 获取的是单据分录id与序列号的对应关系 **/
        Map<Long, Map<Long, String>> oldRelSeqEntries = getHisSNrels();
        // Keys already seen by buildSnunqstr, used to catch duplicate serials across the whole
        // batch, not per bill.
        Set<String> snNumberUnqs = new HashSet<String>(CHECK_SNRANGE_LIMIT);
        Map<Long,Integer> entrySNCounter = new HashMap<Long, Integer>(CHECK_SNRANGE_LIMIT);

        // For each dimension key, its scope codes and the uniqueness keys already seen in this
        // batch.
        Map<String,Set<String>> dimNumberUnqsMap = new HashMap<String,Set<String>>(dims.size());
        Map<String,Set<String>> dimUnqCtrls = new HashMap<String,Set<String>>(dims.size());
        if(!(dims.isEmpty())){
            for(Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()){
                Integer seq = dim.getKey();
                String dimkey = DIM_PRE + seq;
                Map<String, Object> dimval = dim.getValue();
                Set<String> checkranges = (Set<String>) dimval.get("sncheckrange");
                dimUnqCtrls.put(dimkey,checkranges);
                dimNumberUnqsMap.put(dimkey,new HashSet<String>(CHECK_SNRANGE_LIMIT));
            }
        }
        for (Row row : serialNumberDataSet) {
            String snnumber = row.getString("snnumber");
            /** 单据分录行号 **/
            Integer lineseq = row.getInteger("entrylineseq");
            /** 单据头id **/
            Long billid = row.getLong("billid");
            String entrykey = row.getString("entrykey");
            /** 当前单据分录id **/
            Long entryid = row.getLong("entryid");
            /** 物料主数据id和库存组织id **/
            Long materialmasterid = row.getLong("materialmasterid");
            // Falls back to the entry's org if the relation org is null or 0.
            Long invorgid = row.getLong("sninvorg");
            if (isEmpty(invorgid)) {
                invorgid = row.getLong("invorgid");
            }
            /** 批号 **/
            String lotnum = row.getString("lotnum");
            /** 序列号主档id，轨迹最终记录id,关联关系id **/
            Long mainFileId = row.getLong("mainfileid");
            Long finalaudittrailid = row.getLong("finalaudittrailid");
            Long relid = row.getLong("relid");
            /** 序列号关系中的拆单状态 **/
            String handlestatus = row.getString("handlestatus");

            /** 将前置关联的序列号信息，转化为对应的object数据 **/
            Map<String, Object> snDataSetRow = getSerialNumDataSetRowToMap(row);
            /** 判断序列号是否重复 **/
            String snNumberUnq = buildSnunqstr(snUnqctrl, snnumber, materialmasterid, invorgid, lotnum);
            // The first occurrence is recorded and later ones are reported, unless the bill type
            // is exempt through isNoCheckOccupyAndSame.
            if (snNumberUnqs.contains(snNumberUnq) && !SnLogicFilterUtil.isNoCheckOccupyAndSame(billtype)) {
               validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
                                String.format(ResManager.loadKDString("序列号“%s”重复。",
                                        "SerialNumberValidator_1", "scmc-sbs-form"), snnumber));
            }
            else {
                snNumberUnqs.add(snNumberUnq);
            }
            /**对比已有序列号主档数据 **/
            if (!isEmpty(mainFileId)) {
                if (!materialmasterid.equals(row.getLong("mfmaterialid"))) {
                        validateInfo.putBillEntryInfo(billid, entrykey, lineseq,  String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。",
                                "SerialNumberValidator_2", "scmc-sbs-form"), snnumber));
                }
            }
            /** 没有在主档中找到序列号 **/
            else {
                // Only serials not yet in a main file get their dimension numbers checked, both
                // for repeats within the batch and for already existing in a main file.
                for (Map.Entry<String, Set<String>> dimUnqCtrlEntry : dimUnqCtrls.entrySet()) {
                    String dimkey = dimUnqCtrlEntry.getKey();
                    Set<String> dimUnqctrl = dimUnqCtrlEntry.getValue();
                    String dimnumber = row.getString(dimkey);
                    if (dimnumber == null || dimnumber.isEmpty() || SnLogicFilterUtil.isNoCheckOccupyAndSame(billtype)) {
                        continue;
                    }
                    String dimNumberUnq = buildSnunqstr(dimUnqctrl, dimnumber, materialmasterid, invorgid, lotnum);
                    Set<String> dimNumberUnqs = dimNumberUnqsMap.get(dimkey);
                    if (dimNumberUnqs.contains(dimNumberUnq)) {
                        validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%1$s”的维度“%2$s”在本批单据中值重复。",
                                "SerialNumberValidator_3", "scmc-sbs-form"), snnumber, dimnumber));
                    } else {
                        dimNumberUnqs.add(dimNumberUnq);
                    }
                    /** 维度序列号同样需要判断是否拆过单 **/
                    if (allowsplit && "B".equals(handlestatus)) {
                        continue;
                    }
                    Long dimsnid = row.getLong("mfid" + dimkey);
                    //维度编号已存在于序列号主档
                    if (!isEmpty(dimsnid)){
                        validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
                                String.format(ResManager.loadKDString("序列号“%s”的维度“%2$s”已经存在于系统。",
                                        "SerialNumberValidator_4", "scmc-sbs-form"), snnumber, dimnumber));
                    }
                }
            }
            //校验序列号的状态
            if (!allowsplit || !"B".equals(handlestatus)) {
                SNMainFileStatusValidateHelper.validateSNStatusBySubmit(snDataSetRow, opeAttrMap, validateInfo);
                // When the relation id is lower than the final audit trail id, this bill's earlier
                // track is compared with the current counters and track fields.
                if(!isEmpty(relid) && !isEmpty(finalaudittrailid) && relid < finalaudittrailid) {

                    int his_increaseinvcounter = row.getInteger("his_increaseinvcounter");
                    int his_substractinvcounter = row.getInteger("his_substractinvcounter");
                    int his_traincreaseinvcounter = row.getInteger("his_traincreaseinvcounter");
                    int his_trasubstractinvcounter = row.getInteger("his_trasubstractinvcounter");

                    if(his_increaseinvcounter != increaseinvcounter
                            || his_substractinvcounter != substractinvcounter
                            || his_traincreaseinvcounter != traincreaseinvcounter
                            || his_trasubstractinvcounter != trasubstractinvcounter){
                        validateInfo.putBillEntryInfo(billid, entrykey, lineseq,  String.format(ResManager.loadKDString("序列号“%s”状态计数规则与上一次审核时不一致。",
                                "SerialNumberValidator_5", "scmc-sbs-form"), snnumber));
                    }
                    /** 校验历史轨迹字段与单据是否一致 **/
                    validateOldTrackColBySubmit(row);
                }
                //校验序列号的跟踪值是否与轨迹信息记录一致
                validateTrackColBySubmit(row,finalaudittrailid,relid);
            }

            // Seeing a relation again removes it from the history, so it is not reported as
            // missing.
            if (!oldRelSeqEntries.isEmpty() && !isEmpty(relid)) {
                Map<Long, String> oldRelSeqs = oldRelSeqEntries.get(entryid);
                if(oldRelSeqs != null){
                    oldRelSeqs.remove(relid);
                }
            }
            // Counts serial rows per entry; validateSNMustInput compares this count with the base
            // quantity.
            entrySNCounter.compute(entryid,(k,v)->{
                if(v == null){
                    v = 0;
                }
                return v = v+1;
            });
            // Serial numbers are collected per entry only when source bills exist, because they
            // feed the source-bill check alone.
            if (!sourceBills.isEmpty() && StringUtils.isNotEmpty(snnumber)) {
                snnumberEntryMap.get(entryid).add(snnumber);
            }
        }
        if (!sourceBills.isEmpty()) {
            validateSNFromSourceBill(snnumberEntryMap, sourceBills);
        }
        /**
         *  1.校验每一行是否录入序列号
         *  2.校验序列信息是否少录
         */
        for (Map.Entry<Long, DynamicObject> entry : billentriesMap.entrySet()) {
            // The second pass walks loaded entries rather than serial rows, so entries with no
            // serials are still checked.
            Long entryid = entry.getKey();
            DynamicObject billentry = entry.getValue();
            Long billid = billentry.getLong("id");
            Integer lineseq = billentry.getInt(seqcol);
            BigDecimal baseqty =  billentry.getBigDecimal(snbaseqtycol);
            Integer snnumberCount = entrySNCounter.get(entryid);
            // 校验序列号对应基本数量是否都为整数
            if(null == baseqty || baseqty.compareTo(BigDecimal.ZERO) == 0) {
                // A missing or zero base quantity is reported, and the must-input check below
                // still runs.
                validateInfo.putBillEntryInfo(billid, entrytype, lineseq, ResManager.loadKDString("未录入基本数量。", "SerialNumberValidator_6", "scmc-sbs-form"));
            }
            else if(baseqty.compareTo(new BigDecimal(baseqty.intValue())) != 0){
                // compareTo ignores scale, so 3.00 passes while 2.5 fails, because 2.5 differs
                // from its intValue 2.
                String matNum="";
                String matName="";

                // Material number and name are loaded for the message only when a master column
                // exists and has a value; otherwise both stay empty.
                if(!StringUtils.isBlank(materialmastercol)){
                    Object matId = billentry.get(materialmastercol);
                    if(matId != null){
                        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material","number,name");
                        matNum = mat.getString("number");
                        matName = mat.getString("name");
                    }
                }
                validateInfo.putBillEntryInfo(billid, entrytype, lineseq, ResManager.loadKDString("物料{0}（{1}）已启用序列号管理，基本数量不允许为小数。",
                        "SerialNumberValidator_7", "scmc-sbs-form", new Object[]{matNum, matName}));
            }
            //校验序列号是否必录
            validateSNMustInput(billentry,snnumberCount,baseqty);
            // Leftover history relations are listed in one message with at most five numbers. For
            // example, seven leftovers give "a,b,c,d,e...".
            Map<Long, String> oldRelSeqs = oldRelSeqEntries.get(entryid);
            if (oldRelSeqs != null && oldRelSeqs.size() > 0) {
                int index = 1;
                StringBuilder lacksns = new StringBuilder();
                for (String snumber : oldRelSeqs.values()) {
                    if (index > 5) {
                        lacksns.append("...");
                        break;
                    }
                    if (index != 1) {
                        lacksns.append(',');
                    }
                    lacksns.append(snumber);
                    index++;
                }
                validateInfo.putBillEntryInfo(billid, entrytype, lineseq, String.format(ResManager.loadKDString("重提交缺少了以下序列号或更改了其物料:%s。",
                        "SerialNumberValidator_8", "scmc-sbs-form"), lacksns.toString()));
            }
        }
    }

    /**
     * 校验是否选录来源序列号
     * @param snnumberEntryMap
     * @param sourceBills
     */
    private void validateSNFromSourceBill(Map<Long, Set<String>> snnumberEntryMap, Map<Long, List<BFRow>> sourceBills) {
    	//部分单据类型不校验序列号是否来源于来源单据
    	if(SnLogicFilterUtil.isNoCheckSNFromSourceBill(billtype)){
    		return;
    	}
        // The steps below collect the source bill ids, source entry ids and the map from each
        // current entry to its source entries, for entries that hold serials.
        Map<Long, Set<String>> sourceBillEntrySnMap = new HashMap<>();
        Set<Long> sourceEntryIds = new HashSet<>(4);
        Set<Long> sourceBillIds = new HashSet<>(1);
        Map<Long, Set<Long>> entryIdMapping = new HashMap<>();
        Set<Long> sourceIdsOfEntry=null;
        for (Map.Entry<Long, List<BFRow>> source : sourceBills.entrySet()) {
            List<BFRow> value = source.getValue();
            for (BFRow row : value) {
                BFRowId id = row.getId();
                BFRowId sId = row.getSId();
                Long entryId = id.getEntryId();
                // Source rows are used only for entries present in snnumberEntryMap, which covers
                // serial-enabled entries only.
                if (snnumberEntryMap.containsKey(entryId)) {
                    sourceBillIds.add(sId.getBillId());
                    sourceEntryIds.add(sId.getEntryId());
                    if (entryIdMapping.containsKey(entryId)) {
                        entryIdMapping.get(entryId).add(sId.getEntryId());
                    }
                    else {
                    	sourceIdsOfEntry = new HashSet<Long>();
                    	sourceIdsOfEntry.add(sId.getEntryId());
                        entryIdMapping.put(entryId, sourceIdsOfEntry);
                    }
                }
            }
        }
        // Serial numbers recorded on the source entries, keyed by source entry id.
        sourceBillEntrySnMap = getSourceBillEntrySnList(sourceBillIds, sourceEntryIds, entryIdMapping);
        if (!sourceBillEntrySnMap.isEmpty()) {
        	Set<String> sourceEntryNumber = null;
            for (Map.Entry<Long, DynamicObject> entry : billentriesMap.entrySet()) {
                Long entryId = entry.getKey();
                // Entries with no serials entered are skipped.
                if (snnumberEntryMap.containsKey(entryId) && !snnumberEntryMap.get(entryId).isEmpty()) {
                	Set<String> entrySNnumber = snnumberEntryMap.get(entryId);
                    sourceEntryNumber = new HashSet<String>();
                    //没有来源分录的行不校验
                    Set<Long> mappedSourceEntryIds = entryIdMapping.get(entryId);
                    if (mappedSourceEntryIds == null) {
                        continue;
                    }
                    for(Long item:mappedSourceEntryIds) {
                    	if (sourceBillEntrySnMap.containsKey(item)) {
                    		sourceEntryNumber.addAll(sourceBillEntrySnMap.get(item));
                        }
                    }
                    // If none of the mapped source entries has serials, nothing is compared.
                    if (sourceEntryNumber.isEmpty()) {
                        continue;
                    }
                    // The entry's own set is modified in place, and what remains is not found in
                    // any of its sources. For example, entry {A,B,C} against source {A,B} reports
                    // C.
                    entrySNnumber.removeAll(sourceEntryNumber);
                    if (entrySNnumber.size() == 0) {
                        continue;
                    }
                    DynamicObject billEntry = entry.getValue();
                    Long billid = billEntry.getLong("id");
                    Integer lineseq = billEntry.getInt(seqcol);
                    for (String number : entrySNnumber) {
                    	 validateInfo.putBillEntryInfo(billid, entrytype, lineseq, String.format(ResManager.loadKDString("序列号“%1$s”不在来源单据中。",
                                        "SerialNumberValidator_9", "scmc-sbs-form"), number));
                    }
                }
            }
        }
    }

    /**
     * 获取来源单序列号
     * @param billIds
     * @param entryIds
     * @param entryIdMapping
     * @return
     */
    private Map<Long, Set<String>> getSourceBillEntrySnList(Set<Long> billIds,Set<Long> entryIds,Map<Long, Set<Long>> entryIdMapping) {
        // Filters by source bill ids and source entry ids together and ignores rows with no serial
        // number.
        QFilter[] filter = new QFilter("billid", "in", billIds).and("entryid", "in", entryIds)
                .and("entryentity.snnumber", "is not null", null)
                .toArray();
        DynamicObjectCollection snnumbers = QueryServiceHelper.query("sbs_billsnrelation", "entryid, entryentity.snnumber number ", filter);
        // Groups the relation rows by entry id and turns each group into a set of serial numbers.
        Map<Long, List<DynamicObject>> fentryIdMaps = snnumbers.stream().collect(Collectors.groupingBy(i -> (Long) i.get("entryid")));
        Map<Long,Set<String>> result = new HashMap<>(fentryIdMaps.size());
        for (Map.Entry<Long,List<DynamicObject>> entryRows : fentryIdMaps.entrySet() ) {
           Set<String> numbers = entryRows.getValue().stream().map(i->(String)i.get("number")).collect(Collectors.toSet());
           result.put(entryRows.getKey(), numbers);
        }
        return result;
    }

    /**
     * 获取来源单
     * @return
     */
    private Map<Long, List<BFRow>> getSourceBills() {
        // Uses the original billIds, not only the handled ones; the result is keyed per row id
        // list from the tracker.
        return BFTrackerServiceHelper.findDirtSourceBills(billtype, billIds.toArray(new Long[1]));
    }

    /**
     * 初始化分录和sn集合map
     * @return
     */
    private Map<Long, Set<String>> initSnnumberEntryMap() {
        // Gives every loaded entry an empty set, so snnumberEntryMap.get never returns null for
        // rows of loaded entries.
        Map<Long, Set<String>> result = new HashMap<Long, Set<String>>(billentriesMap.size());
        for (Map.Entry<Long, DynamicObject> entry : billentriesMap.entrySet()) {
            result.put(entry.getKey(), new HashSet<String>());
        }
        return result;
    }

    /** 校验序列号的跟踪号是否与轨迹信息记录一致 **/
    private void validateTrackColBySubmit(Row row, Long finalaudittrailid, Long relid) {
        // Nothing to compare when no track-value fields are configured.
        if(trackValMaps.isEmpty()) {
            return;
        }
        /**
         * 没有最终审核轨迹时不进行校验
         */
        if(isEmpty(finalaudittrailid)) {
            return;
        }
        /**
         * 关联关系早于最终审核轨迹时不进行校验
         */
        if(!isEmpty(relid) && ( relid < finalaudittrailid)){
            // A relation older than the final audit trail is already covered by
            // validateOldTrackColBySubmit, so this check runs only for newer or missing relations.
            return;
        }
        String snnumber = row.getString("snnumber");
        Integer lineseq = row.getInteger("entrylineseq");
        Long billid = row.getLong("billid");
        String entrykey = row.getString("entrykey");
        Long entryid = row.getLong("entryid");

        for(Map.Entry<String,String> valEntry : trackValMaps.entrySet()){
            String tgrcol = valEntry.getKey();
            String srccol = valEntry.getValue();

            // Both sides are normalized by getFormatValue, so a null on either side compares as
            // the text "null" and timestamps compare as epoch milliseconds.
            Object tgrval = getFormatValue(row.get(TRKVAL_PRE + tgrcol));
            Object srcval = getFormatValue(billentriesMap.get(entryid).get(srccol));
            if (!srcval.equals(tgrval)) {
                Map<String, String> nameEntry = trackValNames.get(tgrcol);
                validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
                        String.format(ResManager.loadKDString("序列号“%1$s”：当前轨迹上“%2$s”与单据上“%3$s”的值不一致。",
                                "SerialNumberValidator_10", "scmc-sbs-form"), snnumber, nameEntry.get("sntrkvalcolno" ),
                                nameEntry.get("sntrkvalsrcbillcolno")));
            }
        }
    }

    /**
     * 查询当前的轨迹与自定义字段的轨迹是否匹配
     * @param row
     */
    private void validateOldTrackColBySubmit(Row row) {
        // Metadata is used to show the field's localized display name in the message.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_snmovetrack");
        String snnumber = row.getString("snnumber");
        Integer lineseq = row.getInteger("entrylineseq");
        Long billid = row.getLong("billid");
        String entrykey = row.getString("entrykey");
        Long entryid = row.getLong("entryid");

        for(Map.Entry<String,String> entry : trackMaps.entrySet()){
            String tgrcol = entry.getKey();
            String srccol = entry.getValue();

            Object tgrval = getFormatValue(row.get(TRK_PRE + tgrcol));
            Object srcval = getFormatValue(billentriesMap.get(entryid).get(srccol));
            // Each configured field of this bill's earlier track must still equal the bill value.
            if (!srcval.equals(tgrval)) {
                Map<String, String> nameEntry = trackNames.get(tgrcol);
                String snTrackColNo = nameEntry.get("sntrackcolno");
                // The configured name is replaced by the metadata display name whenever the field
                // is found.
                if(!StringUtils.isBlank(tgrcol)){
                    IDataEntityProperty prop = entityType.findProperty(tgrcol);
                    if(prop != null){
                        snTrackColNo = prop.getDisplayName().getLocaleValue();
                    }
                }
                validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
                        String.format(ResManager.loadKDString("序列号“%1$s”：“%2$s”与序列号主档中的记录不一致。",
                                "SerialNumberValidator_11", "scmc-sbs-form"), snnumber, snTrackColNo));
            }
        }
    }

    /**
     * 序列号必录校验
     * @param billentry
     * @param snnumberCount
     * @param baseqty
     */
    private void validateSNMustInput(DynamicObject billentry,Integer snnumberCount,BigDecimal baseqty) {
        // Without serials, the first matching case decides. An initial bill or a serial-request
        // operation never requires them, a material that requires output always does, and
        // otherwise allowempty decides.
        if(snnumberCount == null || snnumberCount.equals(0)){
            boolean ismustinput = true;
            // The flag comes from isOutputRequestMaps, filled in getBillSNDataSet and keyed by
            // material master id.
            boolean isoutputrequest = isOutputRequestMaps.get(billentry.getLong(materialmastercol));
            boolean isreqbill = (boolean) opeAttrMap.get("snreqbill");
            boolean allowempty = (boolean) opeAttrMap.get("allowempty");

            //销售出库单和采购入库单为期初单据时不要求录入序列号
            boolean isinitbill;
            if("im_saloutbill".equals(billtype) || "im_purinbill".equals(billtype)){
                isinitbill = billentry.getBoolean("isinitbill");

            }else{
                isinitbill = false;
            }

            if(isinitbill){
                ismustinput = false;
            }else if(isreqbill){
                ismustinput = false;
            }else if(isoutputrequest){
                ismustinput = true;
            }else{
                ismustinput = !allowempty;
            }
            if(ismustinput) {
                validateInfo.putBillEntryInfo(billentry.getLong("id"), entrytype, billentry.getInt(seqcol), ResManager.loadKDString("未录入序列号。",
                        "SerialNumberValidator_12", "scmc-sbs-form"));
            }
        }else if(baseqty != null && !snnumberCount.equals(Math.abs(baseqty.intValue()))) {
            // Counts are compared with the absolute integer base quantity. For example, base
            // quantity -3 with 2 serials gives the message with 2 and 3.
            validateInfo.putBillEntryInfo(billentry.getLong("id"), entrytype, billentry.getInt(seqcol), ResManager.loadKDString("序列号数量“{0}”和物料数量“{1}”不一致。",
                    "SBS-E-472278", "scmc-sbs-form",new Object[]{snnumberCount, Math.abs(baseqty.intValue())}));
        }
    }

    /**
     * 将前置关联的序列号信息，转化为对应的object数据
     * @param row
     * @return
     */
    private Map<String,Object> getSerialNumDataSetRowToMap(Row row){
        // Holds the row values that SNMainFileStatusValidateHelper reads to check the serial's
        // status for this operation.
        Map<String, Object> map = new HashMap<String, Object>(11);
        map.put("billtype",billtype);
        map.put("entrykey", row.getString("entrykey"));
        map.put("billid",row.getLong("billid"));
        map.put("entryid",row.getLong("entryid"));
        map.put("lineseq", row.getInteger("entrylineseq"));
        //序列号主档id
        map.put("mainfileid", row.getLong("mainfileid"));
        map.put("snnumber", row.getString("snnumber"));
        map.put("snstatus", row.getString("snstatus"));
        map.put("sngentimepoint", row.getString("sngentimepoint"));
        map.put("occupybillid",row.getLong("occupybillid"));
        map.put("occupybillentryid",row.getLong("occupybillentryid"));
        map.put("srcbillid",row.getLong("srcbillid"));
        map.put("srcentryid",row.getLong("srcentryid"));
        map.put("srcisreq",row.getBoolean("srcisreq"));
        return map;
    }

    /**
     * 按唯一性控制范围，将编号与物料主数据id/库存组织/批号用点号拼接成唯一性字符串。
     * @param unqctrl
     * @param snnumber
     * @param materialmasterid
     * @param invorgid
     * @param lotnum
     * @return
     */
    private String buildSnunqstr(Set<String> unqctrl, String snnumber, Long materialmasterid, Long invorgid, String lotnum) {
        // Parts are appended in the fixed order material, org, lot, whatever the set order. For
        // example, codes {"1","2"} with SN01, master 10 and org 20 give "SN01.10.20".
        StringBuilder unqstrbuilder = new StringBuilder(snnumber);
        if(unqctrl.contains("2")) {
            unqstrbuilder.append('.').append(materialmasterid);
        }
        if(unqctrl.contains("1")) {
            unqstrbuilder.append('.').append(invorgid);
        }
        if(unqctrl.contains("3")) {
            unqstrbuilder.append('.').append(lotnum);
        }
        return unqstrbuilder.toString();
    }

    /**
     * 查询单据已有轨迹关联的序列号：分录id -> (关联关系id -> 序列号)
     * @return
     */
    private Map<Long,Map<Long,String>> getHisSNrels() {
        // Covers every serial already linked through move tracks of the handled bills for this
        // entry type, regardless of track status.
        SqlBuilder oldSeqSqlBuilder = new SqlBuilder();
        oldSeqSqlBuilder.append("select r.fid as relid,m.fnumber as snnumber,t.fbillentryid as billentryid")
                .append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid")
                .append(" join t_bd_snmainfile m on r.fsnmainfileid = m.fid where ")
                .appendIn("t.fbillid",handleBillIds.toArray())
                .append(" and t.fbillentrytype = ?",entrytype);
        Map<Long,Map<Long,String>> oldRelSeqEntries = new HashMap<Long,Map<Long,String>>(billentriesMap.size());
        try(DataSet oldSeqDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), oldSeqSqlBuilder)){
            for(Row row : oldSeqDataSet){
                Long billentryid = row.getLong("billentryid");
                Long relid = row.getLong("relid");
                String snnumber = row.getString("snnumber");
                // Creates the inner map on first sight of an entry and registers it only then;
                // later rows add to the same map.
                Map<Long,String> oldRelSeqs = oldRelSeqEntries.getOrDefault(billentryid, new HashMap<Long,String>(20));
                oldRelSeqs.put(relid,snnumber);
                if(!oldRelSeqEntries.containsKey(billentryid)){
                    oldRelSeqEntries.put(billentryid,oldRelSeqs);
                }
            }
        }
        return oldRelSeqEntries;
    }

    /**
     * 反审核时校验序列号是否被其他单据占用
     * @param serialNumberDataSet
     */
    private void validateSNDataUnaudit(DataSet serialNumberDataSet){
        // In split mode only relations with handle status "B" are checked; otherwise every row is
        // checked.
        boolean allowsplit = cfg.getBoolean("allowsplit");
        for (Row row : serialNumberDataSet) {
            // This local billtype comes from the relation row and shadows the field for the rest
            // of the loop.
            String billtype = row.getString("billtype");
            String snnumber = row.getString("snnumber");
            Integer lineseq = row.getInteger("entrylineseq");
            Long billid = row.getLong("billid");
            Long entryid = row.getLong("entryid");
            String entrykey = row.getString("entrykey");
            Long occupybillid = row.getLong("occupybillid");
            Long occupybillentryid = row.getLong("occupybillentryid");
            String handlestatus = row.getString("handlestatus");
            //允许拆单时只校验拆单状态为B的序列号关系
            if(allowsplit && !"B".equals(handlestatus)){
                continue;
            }
            //校验序列号是否被其他单据占用
            if (checkOccupymove(billid, billtype, entryid,entrykey, occupybillid, occupybillentryid)) {
                validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%s”:已被其它单据占用。",
                        "SerialNumberValidator_14", "scmc-sbs-form"), snnumber));
            }
        }
    }

    /**
     * 判断序列号是否被其他单据占用。
     * @param billId
     * @param billtype
     * @param entryId
     * @param entrykey
     * @param occupybillid
     * @param occupybillentryid
     * @return
     */
    private Boolean checkOccupymove(Long billId, String billtype, Long entryId,String entrykey, Long occupybillid, Long occupybillentryid) {
    	// Exempt bill types are never reported as occupied.
    	if(SnLogicFilterUtil.isNoCheckOccupyAndSame(billtype)){
    		return false;
    	}
        // Loads the upstream link tree for this single entry; an empty result means the entry was
        // not created from another bill.
        List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(billtype,entrykey,
                new Long[]{billId},new Long[]{entryId},null);
        // Without upstream links, a serial-request operation with occupymove reports occupancy
        // only by another bill or entry. Any other operation reports occupancy by any bill or
        // entry.
        if(upNodes == null || upNodes.isEmpty()){
            boolean isreqbill = (boolean) opeAttrMap.get("snreqbill");
            Boolean occupymove = (Boolean) opeAttrMap.get("occupymove");
           if(isreqbill){
           	if(occupymove){
        		   if(!isEmpty(occupybillid) && !billId.equals(occupybillid)){
        			   return true;
        		   }
                   if(!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid)){
                       return true;
                   }
                }
           }
           else if(!isEmpty(occupybillid) || !isEmpty(occupybillentryid)){
            return true;
        	}
            return false;
        }
        List<Long> sourceBillId = new ArrayList<Long>();
        List<Long> sourceBillEntryId = new ArrayList<Long>();
        if(!upNodes.isEmpty()) {
            // Only the first returned node's source tree is used.
            BFRowLinkUpNode upNode = upNodes.get(0);
            getAllSourceId(upNode.getSNodes(), sourceBillId, sourceBillEntryId);
            // If no source ids were collected, only this bill and entry may hold the serial.
            if(sourceBillId.isEmpty() || sourceBillEntryId.isEmpty()) {
                if(!isEmpty(occupybillid) && !billId.equals(occupybillid)) {
                    return true;
                }
                if(!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid)) {
                    return true;
                }
            }
            else {
                // The bill's own ids are added, so occupancy by itself or by any bill up its
                // source chain is allowed.
                sourceBillId.add(billId);
                sourceBillEntryId.add(entryId);
                if(!isEmpty(occupybillid) && !sourceBillId.contains(occupybillid)) {
                    return true;
                }
                if(!isEmpty(occupybillentryid) && !sourceBillEntryId.contains(occupybillentryid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取所有来源id
     * @param nodes
     * @param sourceBillId
     * @param sourceBillEntryId
     */
    private void getAllSourceId(Map<BFRowId, BFRowLinkUpNode> nodes,List<Long> sourceBillId,List<Long> sourceBillEntryId) {
        // Depth-first walk that adds every ancestor's bill and entry id, recursing while a node
        // still has sources.
        if(nodes.isEmpty()) {
            return;
        }
        for(Map.Entry<BFRowId, BFRowLinkUpNode> node : nodes.entrySet()) {
            BFRowId key = node.getKey();
            sourceBillId.add(key.getBillId());
            sourceBillEntryId.add(key.getEntryId());
            if(node.getValue().getSNodes().size() > 0) {
                getAllSourceId(node.getValue().getSNodes(),sourceBillId,sourceBillEntryId);
            }
        }
    }

    /**
     * Treats null and 0 alike as no id, which matches how main-file, track and occupancy ids are
     * tested above.
     */
    private static boolean isEmpty(Long id) {
        return id == null || id.equals(0L);
    }

    /**
     * 根据用户传入的单据对象来构建一个虚拟的查询动态对象集合
     * @param billSelectProps
     * @return
     */
    private DynamicObjectCollection buildBillentriesFromSingleDynamicObj(String billSelectProps) {
        //查询空结果，得到带查询字段结构的集合
        DynamicObjectCollection billentries = QueryServiceHelper.query(billtype, billSelectProps, new QFilter("id", "=", -1).toArray());
        // A one-node path walks the bill's entry collection directly; a two-node path walks each
        // entry's sub-entry collection.
        String[] entrypathNodes = entrypath.split("\\.");
        if(entrypathNodes.length == 1){
            for(DynamicObject entryObj : billObj.getDynamicObjectCollection(entrytype)){
                fillDynamicValToBillentries(billentries, billObj, entryObj, null);
            }
        }
        else{
            for(DynamicObject entryObj : billObj.getDynamicObjectCollection(entrypathNodes[0])){
                for(DynamicObject subentryObj : entryObj.getDynamicObjectCollection(entrypathNodes[1])){
                    fillDynamicValToBillentries(billentries, billObj, entryObj, subentryObj);
                }
            }
        }
        return billentries;
    }

    /**
     * Adds one row to billentries for an in-memory entry, but only when its material has serial
     * numbers enabled. Values are copied in the same shape the database query would return.
     */
    private void fillDynamicValToBillentries(DynamicObjectCollection billentries,DynamicObject billObj,DynamicObject entryObj,DynamicObject subentryObj){
        Object materialObj = null;
        // 提取物料列 bd_materialinventoryinfo数据
        if(StringUtils.isNotEmpty(materialcol)){ //物料是库存启用物料信息对象
            // With an inventory-info column, the DynamicObject itself is kept, not its id, because
            // enableserial and masterid are read from it below.
            materialObj = getDynamicVal(billObj, entryObj, subentryObj, materialcol,false);
        }
        else{
            // When there is a sub-entry, it replaces the entry, so getValueByName reads
            // entry-level columns from the deepest row.
            if(subentryObj != null){
                entryObj = subentryObj;
            }
            DynamicObject materialMasterInfo = (DynamicObject) getValueByName(billObj,entryObj, materialmastercol, true);
            DynamicObject invOrgInfo = (DynamicObject) getValueByName(billObj,entryObj, invorgcol, false);
            // Both the material master and the inventory org must be present to find the inventory
            // info.
            if(materialMasterInfo != null && invOrgInfo != null){
                materialObj= SNBillConfigHelper.getMaterialInvInfo(materialMasterInfo.getLong("masterid"),invOrgInfo.getLong("id"));
            }
        }
        if(materialObj!=null){
            DynamicObject material = (DynamicObject) materialObj;
            //筛选出启用序列号的数据
            if(material.getBoolean("enableserial")) {
                DynamicObject billentry = billentries.addNew();
                //id
                billentry.set("id",billObj.get("id"));
                // Reference values are stored as ids, matching the shape of a database query
                // result.
                billentry.set(entrypathId, getDynamicVal(billObj, entryObj, subentryObj, entrypathId,true));
                for(String col : getBillDynamicCols()){
                    billentry.set(col,getDynamicVal(billObj, entryObj, subentryObj, col,true));
                }
                //填充物料主数据信息
                if(StringUtils.isNotEmpty(materialmastercol)){
                    // The master id is taken from the inventory info rather than from the bill.
                    billentry.set(materialmastercol, material.getDynamicObject("masterid").getLong("id"));
                }
            }
        }
    }
    /**
     * 获取动态字段的值
     * @param bill
     * @param entry
     * @param colName
     * @param isMaterialMasterCol 是否为物料主数据字段
     * @return
     */
    private static Object getValueByName(DynamicObject bill,DynamicObject entry, String colName,boolean isMaterialMasterCol) {
        // Dotted names are read from the entry row, and plain names from the bill header.
        if (colName.contains(".")) {
            return entry.get(getPureKey(colName,isMaterialMasterCol));
        }
        return bill.get(colName);
    }


    /**
     * 获取字段在分录中的属性名
     * @param currentKey
     * @param isMaterialMasterCol
     * @return
     */
    private static String getPureKey(String currentKey,boolean isMaterialMasterCol) {
        // A plain column returns its last segment, while a master column
        // ending in "masterid" keeps two segments. For example, "billentry.material.masterid"
        // gives "material.masterid".
        if (StringUtils.isNotEmpty(currentKey) && currentKey.lastIndexOf('.') != -1 && !isMaterialMasterCol) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        }
        if(StringUtils.isNotEmpty(currentKey) && currentKey.lastIndexOf('.') != -1 &&isMaterialMasterCol){
            String[] split = currentKey.split("\\.");
            if("masterid".equals(split[split.length-1])){
                return split[split.length-2]+'.'+ split[split.length-1];
            }
            return  split[split.length-1];
        }

        return currentKey;
    }

    /**
     * 获取动态对象的值
     * @param billObj
     * @param entryObj
     * @param subentryObj
     * @param attrpath
     * @return
     */
    private static Object getDynamicVal(final DynamicObject billObj,final DynamicObject entryObj, final DynamicObject subentryObj, final String attrpath, final boolean getDynamicObjectId) {
        // The number of path nodes picks the object: one node reads the bill, two the entry and
        // three the sub-entry. For example, "billentry.qty" reads qty from entryObj, and deeper
        // paths give null.
        String[] attrpathNodes = attrpath.split("\\.");
        Object dynamicVal = null;
        switch(attrpathNodes.length){
            case 1:
                dynamicVal = billObj.get(attrpathNodes[0]);break;
            case 2:
                dynamicVal = entryObj.get(attrpathNodes[1]);break;
            case 3:
                dynamicVal = subentryObj.get(attrpathNodes[2]);break;
            default:
                dynamicVal = null;
        }
        if(dynamicVal == null){
            return null;
        }
        //如果值为对象类型
        if(dynamicVal instanceof DynamicObject && getDynamicObjectId) {
            return ((DynamicObject) dynamicVal).getLong("id");
        }
        return dynamicVal;
    }

    /**
     * 针对不同类型转成字符串，便于提高对比时的准确性
     * @param value
     * @return
     */
    private static Object getFormatValue(Object value) {
        // Null becomes the text "null" and Timestamps become epoch milliseconds as text, so equals
        // in the track comparisons works on both sides.
        if (value == null) {
            return "null";
        }
        if (Timestamp.class.isInstance(value)) {
            return String.valueOf(((Timestamp)value).getTime());
        }
        return value;
    }
}
