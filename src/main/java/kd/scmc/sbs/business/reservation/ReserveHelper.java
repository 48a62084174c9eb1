/*
 * Holds the entity keys of the reservation scheme and the reservation record. Also gives lookups
 * for the auto-reserve scheme of an org and bill type, and for which bills have no reservation
 * records. toLong turns the Long, Integer or string ids used across the reservation code into
 * Long.
 */
package kd.scmc.sbs.business.reservation;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预留公共方法
 */
public class ReserveHelper {

	/**
	 * 预留方案
	 */
	public static final String RESERVE_SCHEME = "sbs_reserve_st";

	/**
	 * 预留记录
	 */
	public static final String RESERVE_RECORD = "msmod_reserve_record";

	/**
	 * 按组织和需求单据获取自动预留方案
	 * @param orgId 组织id
	 * @param billName 需求单据标识
	 * @return 方案id，没有时返回null
	 */
	public static Object getAutoScheme(Long orgId, String billName) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("requirebill", "=", billName));
		filter.and(new QFilter("autoreserve", "=", Boolean.TRUE));
		// When several auto schemes match, results are sorted by id and the lowest id is returned.
		DynamicObjectCollection schemes = QueryServiceHelper.query(RESERVE_SCHEME, "id", filter.toArray(), "id");
		return schemes.isEmpty() ? null : schemes.get(0).get("id");
	}

	/**
	 * 过滤出没有预留记录的单据
	 * @param ids 单据id
	 * @return 没有预留记录的单据id
	 */
	public static Set<Object> filterNoReserveRecordByBillIds(List<Object> ids) {
		Set<Long> reservedIds = new HashSet<Long>(ids.size());
		DynamicObjectCollection records = QueryServiceHelper.query(RESERVE_RECORD, "bill_id",
				new QFilter("bill_id", "in", ids).toArray());
		for (DynamicObject record : records) {
			// Ids are collected as Long, so inputs given as Integer, Long or numeric strings match
			// through toLong.
			reservedIds.add(record.getLong("bill_id"));
		}
		// Keeps the input order and collapses duplicate ids.
		Set<Object> noReservedIds = new LinkedHashSet<Object>(ids.size());
		for (Object id : ids) {
			if (!reservedIds.contains(toLong(id)))
				noReservedIds.add(id);
		}
		return noReservedIds;
	}

	static Long toLong(Object id) {
		// A Number is truncated to a long. Anything else goes through its string form, and
		// non-numeric text, including null, throws NumberFormatException.
		return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
	}
}
