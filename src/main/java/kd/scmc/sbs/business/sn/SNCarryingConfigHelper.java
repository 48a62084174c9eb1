/*
 * Copies upstream serial-number relations onto target bills produced by a BOTP push, under the
 * enabled carrying configs for that source and target bill type pair. generateSNByBotpPush takes
 * the source type from the first bill's first entry link, then runs each config's precondition
 * filter against the batch ids. Each bill goes to full carry if no config matches, or to that
 * config's conditional carry if exactly one matches; two or more matches throw. The resulting
 * relation datasets are unioned and handed to BillSNRelationHelper to save. The other methods load
 * configs, turn stored filter JSON into a QFilter, and test whether relations already exist.
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;

/**
 * 序列号携带配置辅助类
 */
public class SNCarryingConfigHelper {

	/**
	 * Reads the enabled configs that match both bill types through the business data cache, then
	 * copies the map values into a new list; the map keys are dropped.
	 */
	public static List<DynamicObject> getConfigByType(String sourceType, String billType) {

		Map<Object, DynamicObject> cfg = BusinessDataServiceHelper.loadFromCache("sbs_sncarryingconfig",
				"sourcebilltype,targetbilltype,preconditionfilter,preconditionfilter_tag,snrangefilter,snrangefilter_tag,mainfilefilter,trackfilter,mainfilefilter_tag,trackfilter_tag",
				new QFilter("targetbilltype", "=", billType)
						.and("sourcebilltype", "=", sourceType)
						.and("enable", "=", Boolean.TRUE).toArray());

		return new ArrayList<DynamicObject>(cfg.values());
	}
	/**
	 * 获取携带配置
	 */
	public static DynamicObjectCollection getSNCarryConfigByType(String sourceType, String billType) {

		// Returns plain query rows that carry id and name, which generateSNByBotpPush uses to
		// index configs and to name them in its error message.
		return QueryServiceHelper.query("sbs_sncarryingconfig",
				"id,name,sourcebilltype,targetbilltype,preconditionfilter,preconditionfilter_tag,snrangefilter,snrangefilter_tag,mainfilefilter,trackfilter,mainfilefilter_tag,trackfilter_tag",
				new QFilter("targetbilltype", "=", billType)
						.and("sourcebilltype", "=", sourceType)
						.and("enable", "=", Boolean.TRUE).toArray());
	}


    /**
     * 通过携带配置从数据携带数据到目标单据
     * 
     * @param targetBills
     */
    public static void generateSNByBotpPush(DynamicObject[] targetBills) {
        // targetBills must hold at least one bill, and the first bill's entity type is used as the
        // type for the whole batch.
        String billType = targetBills[0].getDataEntityType().getName();

        BillFieldMapper mapper = BillFieldMapperFactory
            .getBillFieldMapper(billType);

        // The source type comes from the first bill's first entry only; if it has no entries or no
        // upstream link, nothing is carried.
        String sourceType = getSourceType(targetBills[0],billType,mapper.getBillEntryKey());
        if(StringUtils.isEmpty(sourceType)){
            return;
        }
        //没有携带配置的,全量携带 
        List<DynamicObject> allCarryBills = new ArrayList<>(8);
        
        //存在单条携带配置的,按条件携带
        Map<Long, List<DynamicObject>> conditionCarryBillsMap = new HashMap<>();
        
        // Filled only just before the exception below, so it holds a single bill's message.
        StringBuilder errInfo = new StringBuilder();
        
        List<Long> targetBillIds = new ArrayList<>(targetBills.length);
        for(DynamicObject targetBill : targetBills){
            targetBillIds.add((Long)targetBill.getPkValue());
        }
        
        //key:携带配置id,value:符合前置携带配置的单据
        Map<Long,Set<Long>> configAgreeBills = new HashMap<>();
        Map<Long,DynamicObject> configs = new HashMap<>();
        
        DynamicObjectCollection snCarryConfigs = SNCarryingConfigHelper.getSNCarryConfigByType(sourceType,billType);
        // Without configs every bill is routed to the full carry by the loop below, once.
        if(snCarryConfigs != null && snCarryConfigs.size() > 0){
            for(DynamicObject config : snCarryConfigs){
                long configId = config.getLong("id");
                configs.put(configId, config);
                // The set is created even when the filter later matches nothing, so every loaded
                // config has a key here.
                configAgreeBills.computeIfAbsent(configId, k -> new HashSet<>());
                String preconditionFilter = config.getString("preconditionfilter_tag");
                // A null filter from an empty tag makes the config match every bill in the batch.
                QFilter preQFilter = parseBillFilter(preconditionFilter, billType);
                if(preQFilter == null){
                    configAgreeBills.get(configId).addAll(targetBillIds);
                }
                else {
                    // Adding an id condition limits the query to this batch, so there is one query
                    // per config rather than one per bill.
                    preQFilter.and("id", "in", targetBillIds);
                    DynamicObjectCollection agreeBills = QueryServiceHelper.query(billType,"id",new QFilter[]{preQFilter});
                    if(agreeBills == null || agreeBills.size() == 0){
                        continue;
                    }
                    for(DynamicObject agreeBill : agreeBills){
                        configAgreeBills.get(configId).add(agreeBill.getLong("id"));
                    }
                }
            }
        }
        
        List<Long> agreeConfigIds = new ArrayList<>();
        // Example: config A matches bills {1,3} and config B matches {3}. Bill 1 goes to A's
        // conditional list, bill 2 goes to full carry, and bill 3 matches both and throws.
        for(DynamicObject targetBill : targetBills){
            Long billId = (Long)targetBill.getPkValue();
            // The same list is reused for each bill, so it must be cleared before it is filled.
            agreeConfigIds.clear();
            for(Map.Entry<Long,Set<Long>> entry :  configAgreeBills.entrySet()){
                if(entry.getValue().contains(billId)){
                    agreeConfigIds.add(entry.getKey());
                }
            }
            
            if(agreeConfigIds.size() == 0){
                //不符合配置
                allCarryBills.add(targetBill);
            }
            else if(agreeConfigIds.size() == 1) {
                Long configId = agreeConfigIds.get(0);
                conditionCarryBillsMap.computeIfAbsent(configId, k -> new ArrayList<>()).add(targetBill);
            }
            else {
                StringBuilder configInfo = new StringBuilder();
                for(Long configId : agreeConfigIds){
                    DynamicObject agreeConfig = configs.get(configId);
                    configInfo.append(agreeConfig.getString("name")).append(",");
                }
                
                // Config names are joined with commas, and substring drops the trailing comma.
                errInfo.append(ResManager.loadKDString("单据“{0}”携带上游单据的序列号失败，同时匹配到多条序列号携带配置（{1}），请删除或禁用多余的配置。", "SNCarryingConfigHelper_1", "scmc-sbs-form",targetBill.getString("billno"),configInfo.substring(0, configInfo.length() - 1))).append("\n");
                // The exception is thrown at the first bill with several matches, before any
                // dataset is built, so nothing in the batch is saved.
                throw new KDBizException(errInfo.toString());
            }
        }
        
        DataSet upSNRelationDataSet = null;
        if(!allCarryBills.isEmpty()){
            // Bills with no matching config are grouped through InvBillCommonHelper, and their
            // upstream relations are fetched with no config filter.
            Map<String, List<DynamicObject>> parseBillEntryBySerailNumber = InvBillCommonHelper.parseBillEntryBySerailNumber(allCarryBills, mapper);
            DataSet snAllCarryRelationDataSet = BillSNRelationHelper.getUpSNRelationDataSet(parseBillEntryBySerailNumber,billType);
            // Empty datasets are closed and dropped, so the union below only joins sets that have rows.
            if(snAllCarryRelationDataSet!= null && snAllCarryRelationDataSet.hasNext()){
                upSNRelationDataSet = snAllCarryRelationDataSet;
            }
            else if(snAllCarryRelationDataSet != null){
                snAllCarryRelationDataSet.close();
            }
        }
        
        if(!conditionCarryBillsMap.isEmpty()){
            for(Map.Entry<Long, List<DynamicObject>> configBills : conditionCarryBillsMap.entrySet()){
                Long configId = configBills.getKey();
                List<DynamicObject> snCarryTargetBills = configBills.getValue();
                DynamicObject config = configs.get(configId);
                // Each config's bills are fetched with that config's own range and tracking
                // filters, which are passed in through the config row.
                DataSet conditionBillSNRelationDataSet = BillSNRelationHelper.getUpSNRelationFilterDataSet(snCarryTargetBills, mapper, billType, config);
                if(conditionBillSNRelationDataSet != null && conditionBillSNRelationDataSet.hasNext()){
                    if(upSNRelationDataSet == null){
                        upSNRelationDataSet = conditionBillSNRelationDataSet;
                    }
                    else {
                        // Datasets from later configs are appended by union, so all rows reach one
                        // save call.
                        upSNRelationDataSet = upSNRelationDataSet.union(conditionBillSNRelationDataSet);
                    }
                }
                else if(conditionBillSNRelationDataSet != null){
                    conditionBillSNRelationDataSet.close();
                }
            }
        }
        // upSNRelationDataSet is still null here when no dataset had any rows.
        BillSNRelationHelper.saveSerialNumberDataSet(upSNRelationDataSet, billType);
    }

	/**
	 * 检查单据是否符合某个携带配置
	 * 
	 * @param config
	 *            携带配置
	 * @param billType
	 *            单据类型
	 * @param billId
	 *            单据id
	 * @return 如果单据符合配置则返回true，否则返回false
	 */
	private static boolean checkAgree(DynamicObject config, String billType, Long billId) {
		// 只需要判断前置筛选条件，如果满足，则返回true
		String preconditionFilter = config.getString("preconditionfilter_tag");
		// Only the precondition filter is tested; an empty tag counts as a match.
		if (StringUtils.isEmpty(preconditionFilter)) {
			return true;
		}
		// 检查单据是否符合携带配置
		QFilter preQFilter = parseBillFilter(preconditionFilter, billType);
		if (preQFilter == null) {
			return true;
		}
		// 添加是否是当前单据的过滤
		preQFilter.and("id", "=", billId);
		// 只需要判断单据是否能查询出来即可，不用查出来具体单据
		DynamicObject bill = QueryServiceHelper.queryOne(billType, "id", new QFilter[] { preQFilter });
		// One queryOne per bill, with the filter narrowed to this id; a missing row means the bill
		// fails the precondition.
		if (bill == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取上游单据类型
	 * @param targetBill
	 * @param billType
	 * @param billEntryKey
	 * @return
	 */
	private static String getSourceType(DynamicObject targetBill,
	        String billType,String billEntryKey){
	    
	    // The entry collection is read through the mapper's entry key, and a bill without entries
	    // gives no source type.
	    DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(billEntryKey);
        if(entries == null || entries.size() == 0 ){
            return null;
        }
        
        OperateOption option = OperateOption.create();
        option.setVariableValue("botp_track_only_dirt_link", "true");
        // Only the first entry row of the bill is traced upstream, with the tracking option set
        // just above.
        List<BFRow> rows = BFTrackerServiceHelper.loadSourceRowIds(billType, billEntryKey, 
            new Long[] { (Long)targetBill.getPkValue() }, new Long[] { (Long)entries.get(0).getPkValue() }, 
            option);
        
        if (rows.isEmpty()) {
            return null;
        }
        
      //解析获取源头单据类型
        BFRow row = rows.get(0);
        BFRowId sId = row.getSId();
        // The first linked source row's main table id is resolved to an entity key through the
        // conversion table definition.
        return ConvertMetaServiceHelper.loadTableDefine(sId.getMainTableId()).getEntityKey();
	}
    
    /**
     * 解析单据过滤条件。
     * 
     * @param jsonCondition
     * @param billType
     * @return
     */
    public static QFilter parseBillFilter(String jsonCondition, String billType) {
        // Null or empty JSON, or a null bill type, returns null, which callers treat as "no
        // restriction".
        if (jsonCondition == null || jsonCondition.isEmpty() || billType == null) {
            return null;
        }

        // The JSON is deserialized to a FilterCondition and built against the bill's entity
        // metadata; buildFilter must run before getQFilter.
        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        fb.buildFilter();
        return fb.getQFilter();
    }
    
    /**
     * 判断targetBills中的单据是否已存在单据序列号关系
     * @return false:不存在、true:已存在
     */
    public static boolean isGenerate(DynamicObject[] targetBills){
        Set<Long> targetBillIds = new HashSet<>(targetBills.length);
        for(DynamicObject targetBill : targetBills){
            targetBillIds.add((Long)targetBill.getPkValue());
        }
        
        // Returns true if any relation row has a bill id from the batch, so one existing relation
        // marks the whole batch as generated.
        return QueryServiceHelper.exists("sbs_billsnrelation",new QFilter("billid","in",targetBillIds).toArray());
        
    }

}
