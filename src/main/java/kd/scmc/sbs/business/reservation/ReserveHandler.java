/*
 * Creates and releases stock reservations. Manual creation checks every row selected in the
 * reservation view against the quantity still reservable on its balance, and saves only if all
 * rows pass. Auto creation lets ReserceCreateHelper.buildCreateInfos allocate matched balances to
 * one bill's entries, then saves the records. Release on close copies each open reservation record
 * of the closed entries into a release record and hands the list to
 * ReserveRecordHandler.reserveReleaseQty. Each path reports through a ReserveOperateResult with a
 * localized message.
 */
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.scmc.sbs.business.reservation.model.ReserveArgs;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;

/**
 * 预留引擎：创建预留记录（手工选择、自动预留），关闭时释放预留
 */
public class ReserveHandler {

	private static final Log logger = LogFactory.getLog(ReserveHandler.class);

	/**
	 * 按预留视图中手工选择的行创建预留；任一行库存不足时不创建
	 * @param args 选择的行
	 * @return 预留结果
	 */
	public ReserveOperateResult onReserveViewCreating(ReserveArgs<ReserveLinkSelectRow> args) {
		// The success flag starts false, so every early return below reports failure.
		ReserveOperateResult result = new ReserveOperateResult();
		List<DynamicObject> records = new ArrayList<DynamicObject>(args.getSelectRows().size());
		// Keeps, per balance object, the quantity still reservable per balance id. Rows on the
		// same balance therefore draw it down in turn: with 60 available, rows of 40 and 30 leave
		// 20 for the second row, which then fails.
		Map<String, Map<Object, BigDecimal>> availables = new HashMap<String, Map<Object, BigDecimal>>();
		for (ReserveLinkSelectRow row : args.getSelectRows()) {
			DynamicObject requestBill = loadBillByEntryId(row.getFormId(), row.getEntryKey(), row.getEntryId());
			DynamicObject entry = requestBill == null ? null
					: findEntry(requestBill, row.getEntryKey(), row.getEntryId());
			// A missing bill or entry stops the whole batch before anything is saved.
			if (entry == null) {
				result.setMessage(String.format(ResManager.loadKDString("需求单据分录%s不存在。", "ReserveHandler_0",
						"scmc-sbs-form"), row.getEntryId()));
				return result;
			}
			Map<Object, BigDecimal> available = availables.computeIfAbsent(row.getBalObj(),
					k -> new HashMap<Object, BigDecimal>());
			// Loads a balance's available quantity only the first time it is seen, so deductions
			// from earlier rows are kept.
			if (!available.containsKey(row.getBalId()))
				ReserceCreateHelper.loadAvailable(row.getBalObj(), Collections.<Object>singletonList(row.getBalId()), available);
			// A balance that cannot be found counts as zero, so any positive request on it fails.
			BigDecimal balQty = available.containsKey(row.getBalId()) ? available.get(row.getBalId()) : BigDecimal.ZERO;
			// A null, zero, negative or over-available quantity rejects the whole batch, and no
			// row is saved.
			if (row.getBaseQty() == null || row.getBaseQty().signum() <= 0 || row.getBaseQty().compareTo(balQty) > 0) {
				result.setMessage(String.format(ResManager.loadKDString("库存余额%1$s可预留数量%2$s，不足以预留%3$s。",
						"ReserveHandler_1", "scmc-sbs-form"), row.getBalId(), balQty.stripTrailingZeros().toPlainString(),
						row.getBaseQty()));
				return result;
			}
			available.put(row.getBalId(), balQty.subtract(row.getBaseQty()));
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			values.put("bill_obj", row.getFormId());
			values.put("bill_id", requestBill.getPkValue());
			values.put("bill_no", requestBill.getString("billno"));
			values.put("billentry_id", entry.getPkValue());
			values.put("billentry_seq", entry.getInt("seq"));
			values.put("bal_obj", row.getBalObj());
			values.put("bal_id", row.getBalId());
			values.put("base_qty", row.getBaseQty());
			// qty is set to the base quantity with no unit scaling, and qty2nd is not set.
			values.put("qty", row.getBaseQty());
			records.add(newRecord(values));
		}
		// Saving happens only after every row has passed validation, all in one call.
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		result.setSuceese(true);
		result.setMessage(String.format(ResManager.loadKDString("已预留%s行。", "ReserveHandler_2", "scmc-sbs-form"),
				records.size()));
		return result;
	}

	/**
	 * 关闭单据行时释放其预留
	 * @param args 关闭的单据行
	 * @param paramSetting 参数：opName 操作标识
	 * @return 释放结果
	 */
	public ReserveOperateResult onReleaseByClose(ReserveArgs<ReserveOrBillInfo> args, Map<String, Object> paramSetting) {
		ReserveOperateResult result = new ReserveOperateResult();
		// opName is null when no settings are given; it is still copied into each release record.
		String opName = paramSetting == null ? null : (String) paramSetting.get("opName");
		Map<String, List<Long>> entryIdsByBill = new LinkedHashMap<String, List<Long>>();
		for (ReserveOrBillInfo info : args.getSelectRows()) {
			// Groups entry ids by form id so each bill type needs one query. Entry ids must be
			// numeric text.
			entryIdsByBill.computeIfAbsent(String.valueOf(info.getFormId()), k -> new ArrayList<Long>())
					.add(Long.valueOf(info.getEntryID()));
		}
		try {
			List<DynamicObject> releaseList = new ArrayList<DynamicObject>(16);
			for (Entry<String, List<Long>> bill : entryIdsByBill.entrySet()) {
				QFilter filter = new QFilter("bill_obj", "=", bill.getKey());
				filter.and(new QFilter("billentry_id", "in", bill.getValue()));
				// Only records that still hold a positive base quantity are released.
				filter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
				for (DynamicObject record : QueryServiceHelper.query(ReserveHelper.RESERVE_RECORD,
						"id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,bal_obj,bal_id,aggregateid,bill_no",
						filter.toArray())) {
					// Each release copies the record's full quantities, so the whole reservation
					// is removed.
					DynamicObject release = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
					release.set("reserve_record", record.get("id"));
					release.set("bill_obj", record.get("bill_obj"));
					release.set("entryid", record.get("billentry_id"));
					release.set("billid", record.get("bill_id"));
					release.set("base_qty", record.get("base_qty"));
					release.set("qty", record.get("qty"));
					release.set("qty2nd", record.get("qty2nd"));
					release.set("op", opName);
					release.set("release_type", "remove");
					release.set("billno", record.getString("bill_no"));
					release.set("balid", record.get("bal_id"));
					release.set("balobj", record.get("bal_obj"));
					release.set("aggregateid", record.getLong("aggregateid"));
					releaseList.add(release);
				}
			}
			// Both keys are placed in ThreadCache on this thread before reserveReleaseQty runs.
			ThreadCache.put("ReserveOpType", "terminalrelease");
			ThreadCache.put("ReserveOpName", opName);
			ReserveRecordHandler.reserveReleaseQty(releaseList);
			result.setSuceese(true);
			result.setMessage(String.format(ResManager.loadKDString("已释放%s条预留记录。", "ReserveHandler_3",
					"scmc-sbs-form"), releaseList.size()));
		} catch (Exception e) {
			logger.error("关闭释放预留失败：", e);
			result.setMessage(ResManager.loadKDString("预留释放操作失败。", "ReserveHandler_4", "scmc-sbs-form")
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * 自动预留：需求单据的分录按匹配的库存余额依次预留，至分录的基本数量为止
	 * @param matches Map<分录id, 匹配的库存余额id>
	 * @param args 要预留的分录；未保存的单据在requestBill中
	 * @param scheme 预留方案
	 * @return 预留结果
	 */
	public ReserveOperateResult doOnAutoReserveCreating(Map<Object, List<Object>> matches,
			ReserveArgs<ReserveOrBillInfo> args, ReserveSchemeInfo scheme) {
		ReserveOperateResult result = new ReserveOperateResult();
		// Success is set up front, so an empty selection counts as success with no message.
		result.setSuceese(true);
		// 没有分录匹配到库存时不预留
		if (args.getSelectRows() == null || args.getSelectRows().isEmpty())
			return result;
		Set<String> entryIds = new LinkedHashSet<String>();
		for (ReserveOrBillInfo info : args.getSelectRows())
			entryIds.add(info.getEntryID());
		try {
			DynamicObject requestBill = args.getRequestBill();
			if (requestBill == null) {
				// With no in-memory bill, only the first selected entry is used to load a bill.
				// Entries of other bills in the same call are therefore not reserved.
				requestBill = loadBillByEntryId(scheme.getRequireBillName(),
						scheme.getColsMap().get(ReserveSchemeInfo.BILLENTRY), Long.valueOf(entryIds.iterator().next()));
			}
			Map<String, Object> createInfos = ReserceCreateHelper.buildCreateInfos(requestBill, matches, scheme,
					entryIds, new HashMap<Object, BigDecimal>());
			List<DynamicObject> records = new ArrayList<DynamicObject>();
			for (Object entryRecords : createInfos.values()) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> values = (List<Map<String, Object>>) entryRecords;
				for (Map<String, Object> value : values)
					records.add(newRecord(value));
			}
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
			// The count is of entries that received records, not of records.
			result.setMessage(String.format(ResManager.loadKDString("单据%1$s预留了%2$s个分录。", "ReserveHandler_5",
					"scmc-sbs-form"), requestBill.getString("billno"), createInfos.size()));
		} catch (Exception e) {
			logger.error("自动预留失败：", e);
			result.setSuceese(false);
			result.setMessage(ResManager.loadKDString("预留创建失败。", "ReserveHandler_6", "scmc-sbs-form")
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Every key of the map is set as a field on a new reservation record, so the keys must be
	 * field names of that entity.
	 */
	private static DynamicObject newRecord(Map<String, Object> values) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ReserveHelper.RESERVE_RECORD);
		for (Entry<String, Object> value : values.entrySet())
			record.set(value.getKey(), value.getValue());
		return record;
	}

	private static DynamicObject loadBillByEntryId(String billName, String entryKey, Long entryId) {
		// Finds the owning bill id by entry id and then loads the full bill. Returns null when no
		// bill has that entry.
		DynamicObject bill = QueryServiceHelper.queryOne(billName, "id",
				new QFilter(entryKey + ".id", "=", entryId).toArray());
		return bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.get("id"), billName);
	}

	private static DynamicObject findEntry(DynamicObject requestBill, String entryKey, Long entryId) {
		for (DynamicObject entry : requestBill.getDynamicObjectCollection(entryKey)) {
			// Both ids are compared as Long, so the pk's numeric type does not matter.
			if (entryId.equals(ReserveHelper.toLong(entry.getPkValue())))
				return entry;
		}
		return null;
	}
}
