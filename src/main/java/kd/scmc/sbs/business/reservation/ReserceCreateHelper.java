/*
 * Works out, without saving, the reservation records that requirement bill entries would get from
 * the balances matched by a scheme. getReserceCreateInfos finds and loads the bills that own the
 * given entries. It matches each bill through ReserveSchemeHander and passes the matches to
 * buildCreateInfos for allocation. One available map (balance id to reservable base quantity) is
 * shared by all bills, so a balance's quantity is never promised twice in one call. loadAvailable
 * and sumQty subtract quantities already held by existing reservation records. ReserveHandler
 * reuses buildCreateInfos and loadAvailable when it saves reservations.
 */
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

/**
 * 预留创建信息：需求单据行按方案匹配库存后将要创建的预留记录
 */
public class ReserceCreateHelper {

	/**
	 * 获取单据行将要创建的预留记录，不写入
	 * @param orBillInfos 需求单据行
	 * @param schemeInfo 预留方案
	 * @return Map<分录id, List<预留记录字段值>>，没有可预留库存的分录不在其中
	 */
	public static Map<String, Object> getReserceCreateInfos(List<ReserveOrBillInfo> orBillInfos, ReserveSchemeInfo schemeInfo) {
		Map<String, Object> createInfos = new LinkedHashMap<String, Object>();
		// Returns at once for null or empty input, before the scheme is read.
		if (orBillInfos == null || orBillInfos.isEmpty())
			return createInfos;
		String billName = schemeInfo.getRequireBillName();
		String entryKey = schemeInfo.getColsMap().get(ReserveSchemeInfo.BILLENTRY);
		Set<String> entryIds = new LinkedHashSet<String>(orBillInfos.size());
		List<Long> entryPks = new ArrayList<Long>(orBillInfos.size());
		for (ReserveOrBillInfo info : orBillInfos) {
			entryIds.add(info.getEntryID());
			// Entry ids must be numeric text; Long.valueOf throws NumberFormatException otherwise.
			entryPks.add(Long.valueOf(info.getEntryID()));
		}
		Set<Object> billIds = new LinkedHashSet<Object>();
		// Owning bills are found through the entry's id column. The LinkedHashSet ensures a bill
		// with several requested entries is loaded only once.
		for (DynamicObject row : QueryServiceHelper.query(billName, "id",
				new QFilter(entryKey + ".id", "in", entryPks).toArray(), "id"))
			billIds.add(row.get("id"));
		Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(billIds.toArray(), billName);
		// 多张单据匹配到同一库存余额时，共用其可预留数量
		Map<Object, BigDecimal> available = new HashMap<Object, BigDecimal>();
		for (DynamicObject bill : bills.values()) {
			Map<Object, List<Object>> matches = new ReserveSchemeHander(schemeInfo, bill.getPkValue())
					.matchInvStockForNoSave(bill);
			// Later bills see the quantities already taken by earlier bills through the shared
			// available map.
			createInfos.putAll(buildCreateInfos(bill, matches, schemeInfo, entryIds, available));
		}
		return createInfos;
	}

	/**
	 * 按匹配结果为分录分配库存：每行预留至分录未预留的基本数量，库存余额按匹配顺序扣减其可预留数量
	 * @param requestBill 需求单据
	 * @param matches Map<分录id, 匹配的库存余额id>
	 * @param entryIds 要预留的分录id
	 * @param available 库存余额id -> 可预留数量，未取过的余额在此补上
	 * @return Map<分录id, List<预留记录字段值>>
	 */
	static Map<String, Object> buildCreateInfos(DynamicObject requestBill, Map<Object, List<Object>> matches,
			ReserveSchemeInfo scheme, Set<String> entryIds, Map<Object, BigDecimal> available) {
		Map<String, Object> createInfos = new LinkedHashMap<String, Object>();
		// With no matches, the method returns without running any query.
		if (matches.isEmpty())
			return createInfos;
		String billName = scheme.getRequireBillName();
		String entryKey = scheme.getColsMap().get(ReserveSchemeInfo.BILLENTRY);
		Set<Object> newBalIds = new LinkedHashSet<Object>();
		for (List<Object> ids : matches.values()) {
			for (Object id : ids) {
				// Only balances not yet in the map are queried. Quantities already reduced by
				// earlier bills are kept rather than reloaded.
				if (!available.containsKey(id))
					newBalIds.add(id);
			}
		}
		loadAvailable(ImInvacc.REAL_BAL_TB, newBalIds, available);
		// Sums the base quantity already reserved for each matched entry of this bill type.
		Map<Long, BigDecimal> entryReserved = sumQty("bill_obj", billName, "billentry_id", new ArrayList<Object>(matches.keySet()));
		for (DynamicObject entry : requestBill.getDynamicObjectCollection(entryKey)) {
			List<Object> balIds = matches.get(entry.getPkValue());
			// Skips entries that have no matched balance or that were not requested.
			if (balIds == null || !entryIds.contains(String.valueOf(entry.getPkValue())))
				continue;
			BigDecimal entryBaseQty = toDecimal(ReserveSchemeHander.getBillValue(scheme, requestBill, entry, ImInvacc.F_baseqty));
			// The remaining demand is the entry base quantity less what is already reserved, for
			// example 100 - 30 = 70.
			BigDecimal demand = entryBaseQty.subtract(getOrZero(entryReserved, ReserveHelper.toLong(entry.getPkValue())));
			List<Map<String, Object>> records = new ArrayList<Map<String, Object>>(balIds.size());
			for (Object balId : balIds) {
				// Stops once demand is met. A demand that starts at zero or below creates no
				// records.
				if (demand.signum() <= 0)
					break;
				BigDecimal balQty = available.get(balId);
				if (balQty.signum() <= 0)
					continue;
				// Balances are used in match order. With demand 70 and balances A=50 and B=40: A
				// gives 50 and is left with 0, demand falls to 20, and B gives 20 and is left with
				// 20.
				BigDecimal baseQty = demand.min(balQty);
				available.put(balId, balQty.subtract(baseQty));
				demand = demand.subtract(baseQty);
				Map<String, Object> record = new LinkedHashMap<String, Object>();
				record.put("bill_obj", billName);
				record.put("bill_id", requestBill.getPkValue());
				record.put("bill_no", requestBill.getString("billno"));
				record.put("billentry_id", entry.getPkValue());
				record.put("billentry_seq", entry.getInt("seq"));
				record.put("bal_obj", ImInvacc.REAL_BAL_TB);
				record.put("bal_id", balId);
				record.put("base_qty", baseQty);
				// qty is scaled from the base quantity when the scheme maps a qty column;
				// otherwise it equals the base quantity.
				record.put("qty", scaleQty(scheme, requestBill, entry, ImInvacc.F_qty, baseQty, entryBaseQty, baseQty));
				// qty2nd is zero unless the scheme maps a second-quantity column.
				record.put("qty2nd", scaleQty(scheme, requestBill, entry, ImInvacc.F_qty2nd, baseQty, entryBaseQty, BigDecimal.ZERO));
				records.add(record);
			}
			// Entries that received no quantity are left out of the result.
			if (!records.isEmpty())
				createInfos.put(String.valueOf(entry.getPkValue()), records);
		}
		return createInfos;
	}

	/**
	 * 库存余额的可预留数量 = 余额基本数量 - 已预留基本数量；不存在的余额不放入
	 */
	static void loadAvailable(String balObj, Collection<Object> balIds, Map<Object, BigDecimal> available) {
		if (balIds.isEmpty())
			return;
		// Sums existing reservations per balance id for this balance object.
		Map<Long, BigDecimal> reserved = sumQty("bal_obj", balObj, "bal_id", new ArrayList<Object>(balIds));
		for (DynamicObject bal : QueryServiceHelper.query(balObj, "id," + ImInvacc.F_baseqty,
				new QFilter("id", "in", balIds).toArray())) {
			// Available quantity is the balance base quantity less what is reserved, for example
			// 80 - 25 = 55. Balances the query does not return stay absent from the map.
			available.put(bal.get("id"), bal.getBigDecimal(ImInvacc.F_baseqty)
					.subtract(getOrZero(reserved, bal.getLong("id"))));
		}
	}

	/**
	 * 预留记录的基本数量按某一列汇总
	 */
	static Map<Long, BigDecimal> sumQty(String objCol, String objName, String idCol, List<Object> ids) {
		Map<Long, BigDecimal> sums = new HashMap<Long, BigDecimal>();
		QFilter filter = new QFilter(objCol, "=", objName).and(new QFilter(idCol, "in", ids));
		for (DynamicObject record : QueryServiceHelper.query(ReserveHelper.RESERVE_RECORD, idCol + ",base_qty", filter.toArray())) {
			// Several reservation records for the same id are added together; keys are read as
			// Long.
			sums.merge(record.getLong(idCol), record.getBigDecimal("base_qty"), BigDecimal::add);
		}
		return sums;
	}

	/**
	 * 单据映射了该数量列时按基本数量的比例折算，否则取默认值
	 */
	private static BigDecimal scaleQty(ReserveSchemeInfo scheme, DynamicObject requestBill, DynamicObject entry,
			String qtyCol, BigDecimal baseQty, BigDecimal entryBaseQty, BigDecimal defaultQty) {
		// Returns the default when the column is unmapped or the entry base quantity is zero,
		// which avoids dividing by zero.
		if (!scheme.getColsMap().containsKey(qtyCol) || entryBaseQty.signum() == 0)
			return defaultQty;
		BigDecimal entryQty = toDecimal(ReserveSchemeHander.getBillValue(scheme, requestBill, entry, qtyCol));
		// For example, baseQty 20, entry qty 10 and entry base qty 100 give 20 × 10 / 100 = 2,
		// kept to 10 decimals and rounded HALF_UP.
		return baseQty.multiply(entryQty).divide(entryBaseQty, 10, RoundingMode.HALF_UP);
	}

	private static BigDecimal getOrZero(Map<Long, BigDecimal> sums, Long id) {
		BigDecimal sum = sums.get(id);
		return sum == null ? BigDecimal.ZERO : sum;
	}

	private static BigDecimal toDecimal(Object value) {
		// Converting through the string keeps the exact decimal value; null counts as zero.
		return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
	}
}
