/*
 * Describes a reservation scheme: the requirement bill and a column mapping from balance fields to
 * bill fields, read from a scheme object or set after deserialization. ReserveSchemeHander filters
 * balances by this mapping, and ReserceCreateHelper reads quantity columns through it to scale
 * reserved quantities.
 */
package kd.scmc.sbs.business.reservation.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预留方案信息（sbs_reserve_st）
 */
public class ReserveSchemeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 列对应中需求单据分录标识的键
	 */
	public static final String BILLENTRY = "billentry";

	/**
	 * 需求单据标识
	 */
	private String requireBillName;

	/**
	 * 列对应：billentry -> 需求单据分录标识；库存余额字段 -> 需求单据字段（表头字段，或"分录标识.字段"）
	 */
	private Map<String, String> colsMap;

	/**
	 * 作为微服务参数反序列化时使用
	 */
	public ReserveSchemeInfo() {
	}

	/**
	 * The entry key is put first, then one mapping per colsentry row. A later row with the same
	 * balance column overwrites an earlier one.
	 */
	public ReserveSchemeInfo(DynamicObject scheme) {
		requireBillName = scheme.getString("requirebill");
		colsMap = new LinkedHashMap<String, String>();
		colsMap.put(BILLENTRY, scheme.getString("billentry"));
		for (DynamicObject col : scheme.getDynamicObjectCollection("colsentry")) {
			colsMap.put(col.getString("balancecol"), col.getString("billcol"));
		}
	}

	public String getRequireBillName() {
		return requireBillName;
	}

	public void setRequireBillName(String requireBillName) {
		this.requireBillName = requireBillName;
	}

	public Map<String, String> getColsMap() {
		return colsMap;
	}

	public void setColsMap(Map<String, String> colsMap) {
		this.colsMap = colsMap;
	}
}
