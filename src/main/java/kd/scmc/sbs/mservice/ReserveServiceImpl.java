/*
 * Provides the reservation service entry points: reservation creation info, the reservation view,
 * automatic reservation for bills, releasing reservations when bills or rows close, undoing those
 * releases, and removing a bill's reservation records. Automatic reservation first keeps only
 * bills without reserve records, then maps each bill to the auto scheme of its main organization,
 * loads those schemes, matches stock per bill and passes the matches to ReserveHandler. Release
 * paths turn msmod_reserve_record rows into msmod_release_record objects for ReserveRecordHandler.
 * Before each handler call they put ReserveOpName and ReserveOpType into ThreadCache.
 */
package kd.scmc.sbs.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.scmc.sbs.business.reservation.ReserceCreateHelper;
import kd.scmc.sbs.business.reservation.ReserveHandler;
import kd.scmc.sbs.business.reservation.ReserveHelper;
import kd.scmc.sbs.business.reservation.ReserveSchemeHander;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.mservice.api.ReserveService;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; each call builds its own handler and arguments, so calls do not share
 * data through this object.
 */
public class ReserveServiceImpl implements ReserveService{
	
	/**
	 * 	日志
	 */
	private static final Log logger = LogFactory.getLog(ReserveServiceImpl.class);

	@Override
	public Map<String, Object> getReserceCreateInfos(List<ReserveOrBillInfo> orBillInfos, ReserveSchemeInfo schemeInfo) {
		// Passes both arguments straight to the helper and returns its map unchanged.
		return ReserceCreateHelper.getReserceCreateInfos(orBillInfos, schemeInfo);
	}

	@Override
	public ReserveOperateResult onReserveViewCreating(List<ReserveLinkSelectRow> releaseLinkArg) {
		ReserveOperateResult result=null;
		// A null or empty selection yields a result marked unsuccessful, and the handler is never
		// called.
		if(releaseLinkArg==null||releaseLinkArg.size()==0) {
			result=new ReserveOperateResult();
			result.setSuceese(false);
			return result;
		}
		ReserveHandler engine=new ReserveHandler();
		ReserveArgs<ReserveLinkSelectRow> selectRowReserveArgs=new ReserveArgs<ReserveLinkSelectRow>();
		selectRowReserveArgs.setSelectRows(releaseLinkArg);
		result = engine.onReserveViewCreating(selectRowReserveArgs);
		return result;
	}

	/**
	 * 	根据单据信息，按主组织获取自动预留方案
	 * 	@param billName
	 * 	@param billInfoMap
	 * 	@return	Map<单据ID,方案ID>
	 */
	private Map<Object, Object> getBillSchemeMap(final String billName, final Map<Object, DynamicObject> billInfoMap)
	{
		// The main organization field name comes from the bill's metadata, so the same code serves
		// any bill type that declares one.
		MainEntityType type=MetadataServiceHelper.getDataEntityType(billName);
		String mainOrg=type.getMainOrg();
		Map<Long, Object> orgSchemes= new HashMap<Long, Object>();
		Object schemeId = null;
		Long orgId = null;
		Map<Object, Object> schemes = new HashMap<Object, Object>(billInfoMap.size());
		for(Entry<Object, DynamicObject> entry:billInfoMap.entrySet())
		{
			// Every bill must carry its main organization object, since its id is read without a
			// null check.
			orgId = entry.getValue().getDynamicObject(mainOrg).getLong("id");
			schemeId=orgSchemes.get(orgId);
			if(schemeId==null)
			{
				// A bill whose organization has no auto scheme is left out of the returned map, so
				// autoReserve never sees it.
				schemeId = ReserveHelper.getAutoScheme(orgId, billName);
				if(schemeId==null)
					continue;
			}
			// Example: bills 1 and 2 under organization 10 with auto scheme 500 give {1=500,
			// 2=500}.
			schemes.put(entry.getKey(), schemeId);
		}
		return schemes;
	}
	/**
	 * 	获取方案信息集合
	 * 	@param pks
	 * 	@return
	 */
	private Map<Object, ReserveSchemeInfo> getSchemeInfos(final Object[] pks)
	{
		// The array may hold the same scheme id several times when bills share an organization;
		// the loaded map is keyed by scheme id.
		Map<Object, DynamicObject> schemeInfos = BusinessDataServiceHelper
				.loadFromCache(pks, "sbs_reserve_st");
		
		Map<Object, ReserveSchemeInfo> reserveSchemeInfo = new HashMap<Object, ReserveSchemeInfo>(schemeInfos.size());
		// Each loaded scheme object is wrapped so callers can look it up by the scheme id stored
		// in the bill-to-scheme map.
		for(Entry<Object, DynamicObject> schemeInfo :schemeInfos.entrySet())
			reserveSchemeInfo.put(schemeInfo.getKey(), new ReserveSchemeInfo(schemeInfo.getValue()));
		return reserveSchemeInfo;
	}

	@Override
	public OperationResult autoReserveByIds(String billName,List<Object> ids) {
		// The main organization field is needed so the load below fetches it for getBillSchemeMap.
		MainEntityType type = MetadataServiceHelper.getDataEntityType(billName);
		String mainOrg=type.getMainOrg();
		
		//	避免重复预留，仅对未预留原单进行预留
		Set<Object> noReservedIds = ReserveHelper.filterNoReserveRecordByBillIds(ids);
		// When every id already has reserve records, a new empty result is returned and nothing is
		// loaded.
		if(noReservedIds.isEmpty()) {
			return new OperationResult();
		}
		// Only the unreserved bills are loaded, and only with their main organization field.
		QFilter fs= new QFilter("id","in",noReservedIds);
		Map<Object, DynamicObject> billInfoMap=BusinessDataServiceHelper
				.loadFromCache(billName, mainOrg,fs.toArray());
		// A null request bill makes autoReserve match stock from the stored bill data.
		return autoReserve(getBillSchemeMap(billName, billInfoMap),null);
	}

	@Override
	public OperationResult autoReserveByDynamicObject(String billName,DynamicObject requestBill) {
		//	避免重复预留，仅对未预留原单进行预留
		Set<Object> noReservedIds=ReserveHelper.filterNoReserveRecordByBillIds(Collections.singletonList(requestBill.getLong("id")));
		if(noReservedIds.isEmpty()) {
			return new OperationResult();
		}
		Map<Object, DynamicObject> billInfoMap=new HashMap<>(8);
		// The passed object itself is the only map entry, and it is also handed on so matching
		// uses its data.
		billInfoMap.put(requestBill.getLong("id"), requestBill);
		return autoReserve(getBillSchemeMap(billName, billInfoMap),requestBill);
	}

	
	/**
	 * 	自动预留
	 * 	@param billSchemeMap
	 * 	@param requestBill
	 * 	@return
	 */
	private OperationResult autoReserve(final Map<Object, Object> billSchemeMap, DynamicObject requestBill)
	{
		// Collects the merged messages and success flag across all bills.
		OperationResult result = new OperationResult();
		
		//	方案获取
		Map<Object, ReserveSchemeInfo> schemeInfos = getSchemeInfos(billSchemeMap.values().toArray());
		
		//	总量预留并启用，旧预留不再处理
		if(schemeInfos.size() > 0 && ReserveAggregateHelper.isAggregate()) {
			result.setSuccess(false);
			result.setMessage(ResManager.loadKDString("已启用总量预留，请使用新预留功能。",
					"ReserveServiceImpl_2", "scmc-sbs-form", new Object[0]));
			return result;
		}
		
		//	执行预留
		OperationResult billResult = null;
		ReserveSchemeInfo scheme = null;
		Map<Object, List<Object>> matchResult;
		for(Entry<Object, Object> bill:billSchemeMap.entrySet())
		{
			// Bills whose scheme id did not load are skipped.
			scheme = schemeInfos.get(bill.getValue());
			if(scheme==null) {
				continue;
			}
			//	预留匹配
			if(requestBill == null) {
				// Without a request bill the match uses the stored bill; otherwise it uses the
				// passed object.
				matchResult = new ReserveSchemeHander(scheme,bill.getKey()).matchInvStock();
			} else {
				matchResult = new ReserveSchemeHander(scheme,bill.getKey()).matchInvStockForNoSave(requestBill);
			}
			//	执行预留创建
			billResult = doOnAutoReserve(matchResult,scheme, requestBill);
			//	仅返回第一个失败对象
			if(billResult.isSuccess()==false)
				return billResult;
			//	如果是多个，只回复最后一个成功的。message则保留全部。
			result.setSuccess(billResult.isSuccess());
			// The first failed bill returns its result at once; otherwise messages build up, e.g.
			// "A" then "B" give "A,B".
			result.setMessage(mergeMsg(result.getMessage(), billResult.getMessage()));
		}
		// An empty bill map returns the freshly created result untouched.
		return result;
	}

	/**
	 * 	合并消息
	 * 	@param msg1
	 * 	@param msg2
	 * 	@return
	 */
	private String mergeMsg(final String msg1, final String msg2)
	{
		// Appends each non-blank message followed by a comma, then removes the one trailing comma.
		StringBuilder sb = new StringBuilder();
		if(StringUtils.isNoneBlank(msg1))
			sb.append(msg1).append(',');
		if(StringUtils.isNoneBlank(msg2))
			sb.append(msg2).append(',');
		int length = sb.length();
		// Example: msg1 null and msg2 "ok" give "ok," and then "ok"; two blank messages give an
		// empty string.
		if(length > 0 && sb.charAt(length - 1) == ',')
			sb.deleteCharAt(length - 1);
		return sb.toString();
	}

	//	预留操作失败
	private static String getMsgReserveServiceFailOp() {
		// Used as the prefix of the exception message in the release failure results.
		return ResManager.loadKDString("预留释放操作失败。", "ReserveServiceImpl_0", "scmc-sbs-form", new Object[0]);
	}
	
	@Override
	public OperationResult doReleaseReserve4Close(String billName,String opName ,String ids) {
		logger.info("进入预留方法doReleaseReserve4Close");
		OperationResult result = new OperationResult();
		// 关闭行id不为空
		if (StringUtils.isBlank(ids)) {
			return result;
		}
		try {
//			查询单据
			Long[] idArr = JSON.parseObject(ids, Long[].class);
			// Selects every reserve record of these bills of this bill type.
			QFilter qFilter=new QFilter("bill_obj", "=",billName).and(new QFilter("bill_id", "in", idArr));
			// The ThreadCache entries are set before the release so the handler can read the
			// operation within the same thread.
			ThreadCache.put("ReserveOpName", opName);
			ThreadCache.put("ReserveOpType", "terminalrelease");
			releaseRecordByFilter(opName,qFilter);
			logger.info("doReleaseReserve4Close预留方法成功");
		} catch (Exception e) {
			logger.error("预留方法doReleaseReserve4Close失败：", e);
			result.setSuccess(false);
			result.setMessage(getMsgReserveServiceFailOp() + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 预留明细查询
	 * @param opName
	 * @param qFilter
	 */
	private void releaseRecordByFilter(String opName ,QFilter qFilter) {
		// The release record type is used to create the objects passed to the handler.
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		List<DynamicObject> releaseList = new ArrayList<DynamicObject>(16);
		try (@SuppressWarnings("deprecation")
			DataSet reserveRecord=QueryServiceHelper.queryDataSet(this.getClass().getName() + ":doReleaseReserve4Close",
					"msmod_reserve_record","id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,billentry_seq,bal_obj,bal_id,aggregateid,bill_no", qFilter.toArray(),null)) {
			// Each reserve record becomes one release record of type remove that copies its base,
			// main and second quantities, so the full reserved amount is released.
			while (reserveRecord.hasNext()) {
				Row next = reserveRecord.next();
				DynamicObject releaseRecord = (DynamicObject)dt.createInstance();
				releaseRecord.set("reserve_record", next.get("id"));
				releaseRecord.set("bill_obj", next.get("bill_obj"));
				releaseRecord.set("entryid", next.get("billentry_id"));
				releaseRecord.set("billid", next.get("bill_id"));
				releaseRecord.set("base_qty", next.get("base_qty"));
				releaseRecord.set("qty", next.get("qty"));
				releaseRecord.set("qty2nd", next.get("qty2nd"));
				releaseRecord.set("op", opName);
				releaseRecord.set("release_type", "remove");
				releaseRecord.set("billno", next.getString("bill_no"));
				releaseRecord.set("balid", next.get("bal_id"));
				releaseRecord.set("balobj", next.get("bal_obj"));
				// The release record keeps the same op name; the undo methods later find these
				// records by op, bill type and id.
				releaseRecord.set("aggregateid", next.getLong("aggregateid"));
				releaseList.add(releaseRecord);
			}
		}
		// Runs after the dataset is closed; when nothing matched, an empty list is passed.
		ReserveRecordHandler.reserveReleaseQty(releaseList);
	}

	@Override
	public OperationResult doReleaseReserveByEntryIds(String billName,String opName ,String entryIds) {
		OperationResult result = new OperationResult();
		// 分单行id不为空
		if (StringUtils.isBlank(entryIds)) {
			return result;
		}
		// 使用新事务
		try (TXHandle tx = TX.requiresNew("doReleaseReserveByEntryIds")) {
			try {
//				查询分单行
				Long[] idArr = JSON.parseObject(entryIds, Long[].class);
				// Filters by entry ids rather than bill ids, so only the given rows are released.
				QFilter qFilter = new QFilter("bill_obj", "=", billName).and(new QFilter("billentry_id", "in", idArr));
				// The cached op name is fixed to rowclose, while the release records store the
				// opName argument that undo must match.
				ThreadCache.put("ReserveOpName", "rowclose");
				ThreadCache.put("ReserveOpType", "terminalrelease");
				releaseRecordByFilter(opName, qFilter);
			} catch (Exception e) {
				logger.error("预留方法doReleaseReserveByEntryIds失败：", e);
				tx.markRollback();
				result.setSuccess(false);
				result.setMessage(getMsgReserveServiceFailOp() + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Prefix for failure messages of the undo paths.
	 */
	private static String getMsgReserveServiceReverseFailOp() {
		return ResManager.loadKDString("预留释放反向操作失败。", "ReserveServiceImpl_1", "scmc-sbs-form", new Object[0]);
	}

	/**
	 * 撤销预留释放记录
	 */
	@Override
	public OperationResult unDoReleaseReserveByEntryIds(String billName,String opName ,String ids) {
		OperationResult result = new OperationResult();
		// 分单行id不为空
		if (StringUtils.isBlank(ids)) {
			return result;
		}
		// 使用新事务
		try (TXHandle tx = TX.requiresNew("doReleaseReserveByEntryIds")) {
			try {
//				反向对应原来的预留释放
				Long[] idArr = JSON.parseObject(ids, Long[].class);
				// Only release records written under the same op name, entry ids and bill type are
				// reversed.
				QFilter filter=new QFilter("op", "=", opName);
				filter.and(new QFilter("entryid", "in",idArr));
				filter.and(new QFilter("bill_obj", "=", billName));
				DynamicObject[] releaseRecords = BusinessDataServiceHelper.load("msmod_release_record",
						"reserve_record,base_qty,qty,qty2nd,release_type,creater,create_date,bill_obj,billid,billno,entryid,balobj,balid,aggregateid", filter.toArray());
				ThreadCache.put("ReserveOpName", "rowunclose");
				ThreadCache.put("ReserveOpType", "unterminalrelease");
				// The loaded records are handed over as they are; when none match, the list is
				// empty.
				ReserveRecordHandler.unDoReserveReleaseQty(Arrays.asList(releaseRecords));
			} catch (Exception e) {
				logger.error("预留方法unDoReleaseReserveByEntryIds失败：", e);
				tx.markRollback();
				result.setSuccess(false);
				result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 单据关闭反向预留释放操作
	 */
	@Override
	public OperationResult unDoReleaseReserve4Close(String billName, String opName, String ids) {
		logger.info("进入释放预留方法unDoReleaseReserve4Close");
		OperationResult result = new OperationResult();
		// 单据id不为空
		if (StringUtils.isBlank(ids)) {
			return result;
		}
//		查询单据
		Long[] idArr = JSON.parseObject(ids, Long[].class);
		QFilter filter=new QFilter("op", "=", opName);
		// Matches release records by bill id, the counterpart of doReleaseReserve4Close.
		filter.and(new QFilter("billid", "in",idArr));
		filter.and(new QFilter("bill_obj", "=", billName));
		DynamicObject[] releaseRecords = BusinessDataServiceHelper.load("msmod_release_record",
				"reserve_record,base_qty,qty,qty2nd,release_type,creater,create_date,bill_obj,billid,billno,entryid,balobj,balid,aggregateid", filter.toArray());
		logger.info("查询预留数据");
		// Unlike the row-level undo, the cached op name is the caller's opName.
		ThreadCache.put("ReserveOpName", opName);
		ThreadCache.put("ReserveOpType", "unterminalrelease");
		ReserveRecordHandler.unDoReserveReleaseQty(Arrays.asList(releaseRecords));
		logger.info("反释放成功");
		return result;
	}

	@Override
	public OperationResult releaseReserveLinkByClose(List<ReserveOrBillInfo> releaseLinkArg,Map<String,Object> paramSetting) {
		OperationResult result = new OperationResult();
		// A null or empty list returns an unsuccessful result without calling the handler.
		if (releaseLinkArg == null || releaseLinkArg.size() == 0) {
			result.setSuccess(false);
			return result;
		}
		ReserveHandler engine = new ReserveHandler();
		ReserveArgs<ReserveOrBillInfo> releaseBillInfos = new ReserveArgs<ReserveOrBillInfo>();
		releaseBillInfos.setSelectRows(releaseLinkArg);
		// The handler's success flag and message are copied into the platform result type.
		ReserveOperateResult reserveOperateResult = engine.onReleaseByClose(releaseBillInfos, paramSetting);
		result.setSuccess(reserveOperateResult.isSuceese());
		result.setMessage(reserveOperateResult.getMessage());
		return result;
	}


	/**
	 * 	按单据删除预留记录
	 *  @param billName
	 *  @param ids
	 */
	@Override
	public void unAutoReserve(String billName, List<Object> ids) {
		// Copying into a set drops duplicate ids before removal.
		Set<Object> idSet = new HashSet<Object>(ids.size());
		idSet.addAll(ids);
		// Runs in its own transaction; an error marks it for rollback and is then rethrown so the
		// caller sees the failure.
		try (TXHandle tx = TX.requiresNew("ReserveServiceImpl-sbs-unAutoReserve")){
			try {
				ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
			} catch (Exception e) {
				logger.error(e);
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 	执行自动预留创建
	 * 	@param matchResult
	 * 	@param schemeInfo
	 * 	@param requestBill
	 * 	@return
	 */
	private OperationResult doOnAutoReserve(Map<Object,List<Object>> matchResult,final ReserveSchemeInfo schemeInfo, DynamicObject requestBill)
	{
		// The billentry entry of the scheme's column map names the entry field of the requiring
		// bill.
		Map<String, String> colsMap = schemeInfo.getColsMap();
		List<ReserveOrBillInfo> reserveBillInfos = new ArrayList<ReserveOrBillInfo>(matchResult.size());
		// Each matched entry id key becomes one selected row; the matched lists stay in
		// matchResult, which goes to the handler as well.
		for(Entry<Object, List<Object>> entry:matchResult.entrySet())
		{
			String entryId = String.valueOf(entry.getKey());
			ReserveOrBillInfo reserveOrBillInfo = new ReserveOrBillInfo();
			reserveOrBillInfo.setEntryID(entryId);
			reserveOrBillInfo.setFormId(schemeInfo.getRequireBillName());
			reserveOrBillInfo.setEntryKey(colsMap.get("billentry")); //被操作单据的分录标识	
			reserveBillInfos.add(reserveOrBillInfo);
		}
		//	引擎创建
		ReserveHandler engine = new ReserveHandler();
		ReserveArgs<ReserveOrBillInfo> reserveArgs = new ReserveArgs<ReserveOrBillInfo>();
		reserveArgs.setSelectRows(reserveBillInfos);
		reserveArgs.setRequestBill(requestBill);
		OperationResult result = new OperationResult();
		// The handler receives the matches, the rows, the request bill and the scheme; only its
		// success flag and message are returned.
		ReserveOperateResult reserveOperateResult = engine.doOnAutoReserveCreating(matchResult,reserveArgs, schemeInfo);
		result.setSuccess(reserveOperateResult.isSuceese());
		result.setMessage(reserveOperateResult.getMessage());
		return result;
	}
}
