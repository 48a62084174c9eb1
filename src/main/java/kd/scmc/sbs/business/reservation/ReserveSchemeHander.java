/*
 * Matches each entry of a requirement bill to real balance rows. For every mapped column except
 * the entry key and the quantity columns, it reads the bill value through getBillValue and adds an
 * equality filter, on top of requiring a positive base quantity. The balance ids found, in id
 * order, become that entry's candidates. matchInvStock loads the saved bill by billId and
 * delegates to matchInvStockForNoSave, which also accepts an unsaved bill.
 */
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;
import kd.scmc.sbs.common.pagemodel.ImInvacc;

import org.apache.commons.lang3.StringUtils;

/**
 * 按预留方案为需求单据的分录匹配库存余额
 */
public class ReserveSchemeHander {

	/**
	 * 数量列：按数量预留，不参与匹配
	 */
	static final List<String> QTY_COLS = Arrays.asList(ImInvacc.F_baseqty, ImInvacc.F_qty, ImInvacc.F_qty2nd);

	/**
	 * Supplies the requirement bill name and the column mapping used by every match.
	 */
	private final ReserveSchemeInfo scheme;

	/**
	 * Read only by matchInvStock; matchInvStockForNoSave ignores it.
	 */
	private final Object billId;

	public ReserveSchemeHander(ReserveSchemeInfo scheme, Object billId) {
		this.scheme = scheme;
		this.billId = billId;
	}

	/**
	 * 按已保存的单据匹配库存
	 * @return Map<分录id, 匹配的库存余额id>
	 */
	public Map<Object, List<Object>> matchInvStock() {
		DynamicObject requestBill = BusinessDataServiceHelper.loadSingle(billId, scheme.getRequireBillName());
		return matchInvStockForNoSave(requestBill);
	}

	/**
	 * 按内存中的单据（可未保存）匹配库存
	 * @param requestBill 需求单据
	 * @return Map<分录id, 匹配的库存余额id>，没有匹配库存的分录不在其中
	 */
	public Map<Object, List<Object>> matchInvStockForNoSave(DynamicObject requestBill) {
		Map<Object, List<Object>> matches = new LinkedHashMap<Object, List<Object>>();
		String entryKey = scheme.getColsMap().get(ReserveSchemeInfo.BILLENTRY);
		for (DynamicObject entry : requestBill.getDynamicObjectCollection(entryKey)) {
			List<Object> balIds = matchEntry(requestBill, entry);
			// Entries with no matching balance are left out, so callers can treat a missing key as
			// "nothing to reserve".
			if (!balIds.isEmpty())
				matches.put(entry.getPkValue(), balIds);
		}
		return matches;
	}

	/**
	 * 分录的每个对应列都与库存余额相等，且余额有数量；单据上未填的列不限制
	 */
	private List<Object> matchEntry(DynamicObject requestBill, DynamicObject entry) {
		QFilter filter = new QFilter(ImInvacc.F_baseqty, ">", BigDecimal.ZERO);
		for (Entry<String, String> col : scheme.getColsMap().entrySet()) {
			if (ReserveSchemeInfo.BILLENTRY.equals(col.getKey()) || QTY_COLS.contains(col.getKey()))
				continue;
			Object value = getBillValue(scheme, requestBill, entry, col.getKey());
			if (value instanceof DynamicObject)
				value = ((DynamicObject) value).getPkValue();
			// A null or blank value adds no condition. For example, an empty lot on the entry
			// matches balances of any lot.
			if (value == null || (value instanceof String && StringUtils.isBlank((String) value)))
				continue;
			filter.and(new QFilter(col.getKey(), "=", value));
		}
		List<Object> balIds = new ArrayList<Object>();
		// Sorting by id fixes the order in which buildCreateInfos draws on the balances.
		for (DynamicObject bal : QueryServiceHelper.query(ImInvacc.REAL_BAL_TB, "id", filter.toArray(), "id"))
			balIds.add(bal.get("id"));
		return balIds;
	}

	/**
	 * 取方案列对应的需求单据值："分录标识.字段"取分录上的值，否则取表头的值
	 * @param balanceCol 库存余额字段
	 */
	static Object getBillValue(ReserveSchemeInfo scheme, DynamicObject requestBill, DynamicObject entry, String balanceCol) {
		String billCol = scheme.getColsMap().get(balanceCol);
		// A balance column with no mapping yields null, which the matcher treats as no condition.
		if (billCol == null)
			return null;
		String entryPrefix = scheme.getColsMap().get(ReserveSchemeInfo.BILLENTRY) + '.';
		// With entry key "billentry", "billentry.material" is read from the entry as "material",
		// while a value such as "org" is read from the header.
		if (billCol.startsWith(entryPrefix))
			return entry.get(billCol.substring(entryPrefix.length()));
		return requestBill.get(billCol);
	}
}
