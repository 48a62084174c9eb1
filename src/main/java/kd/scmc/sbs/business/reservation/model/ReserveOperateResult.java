/*
 * Carries the outcome of a reservation call. The flag defaults to false; ReserveHandler sets it
 * true on completion, and the message holds localized counts or failure text.
 */
package kd.scmc.sbs.business.reservation.model;

import java.io.Serializable;

/**
 * 预留操作结果
 */
public class ReserveOperateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean suceese;

	private String message;

	public boolean isSuceese() {
		return suceese;
	}

	public void setSuceese(boolean suceese) {
		this.suceese = suceese;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
