/*
 * One row chosen in the reservation view, pairing a requirement bill entry with a stock balance
 * and a base quantity to reserve. ReserveHandler loads the bill from formId, entryKey and entryId,
 * and rejects the batch unless baseQty is positive and no more than what the balance named by
 * balObj and balId still has free. baseQty is also written as the record's qty.
 */
package kd.scmc.sbs.business.reservation.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 预留视图中手工选择的一行：需求单据行与库存余额行，以及要预留的基本数量
 */
public class ReserveLinkSelectRow implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 需求单据标识
	 */
	private String formId;

	/**
	 * 需求单据分录标识
	 */
	private String entryKey;

	/**
	 * 需求单据分录id
	 */
	private Long entryId;

	/**
	 * 库存余额标识
	 */
	private String balObj;

	/**
	 * 库存余额id
	 */
	private Long balId;

	/**
	 * 预留基本数量
	 */
	private BigDecimal baseQty;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public String getBalObj() {
		return balObj;
	}

	public void setBalObj(String balObj) {
		this.balObj = balObj;
	}

	public Long getBalId() {
		return balId;
	}

	public void setBalId(Long balId) {
		this.balId = balId;
	}

	public BigDecimal getBaseQty() {
		return baseQty;
	}

	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}
}
