/*
 * Holds the input of a reservation call: the selected rows, and optionally an unsaved bill. When
 * requestBill is null, ReserveHandler's auto reservation loads the bill that owns the first
 * selected entry.
 */
package kd.scmc.sbs.business.reservation.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预留引擎参数：选择的行，以及（自动预留未保存的单据时）需求单据本身
 */
public class ReserveArgs<T> {

	private List<T> selectRows;

	private DynamicObject requestBill;

	public List<T> getSelectRows() {
		return selectRows;
	}

	public void setSelectRows(List<T> selectRows) {
		this.selectRows = selectRows;
	}

	public DynamicObject getRequestBill() {
		return requestBill;
	}

	public void setRequestBill(DynamicObject requestBill) {
		this.requestBill = requestBill;
	}
}
