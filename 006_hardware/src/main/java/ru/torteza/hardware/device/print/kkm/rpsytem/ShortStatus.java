/*
 * Holds one snapshot of a cash register's state: a mode code, a fiscal-storage life-state code, a
 * flags word, a printer-state byte and an end-of-life date. Callers fill it through the setters
 * and can compare snapshots with equals and hashCode, which both cover all five fields. The
 * constants list the known values for getMode, getFnLifeState and getPrinterState.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Calendar;
import java.util.Date;

/**
 * Краткий статус принтера. Позволяет получить состояние ККМ, информацию о
 * фискальном накопителе и статусе принтера.
 * 
 */
public class ShortStatus {

	/**
	 * Codes for getMode(). All four open-document codes (0x08, 0x18, 0x28, 0x38) share the low
	 * nibble 8.
	 */
	public static final int START_STATE = 0x0;
	public static final int SESSION_OPENED_STATE = 0x2;
	public static final int SESSION_TOO_LONG_STATE = 0x3;
	public static final int SESSION_CLOSED_STATE = 0x4;
	public static final int WAIT_DATE_CONFIRM_STATE = 0x6;
	public static final int SALE_OPEN_DOC_STATE = 0x8;
	public static final int PURCHASE_OPEN_DOC_STATE = 0x18;
	public static final int CANCEL_SALE_OPEN_DOC_STATE = 0x28;
	public static final int CANCEL_PURCHASE_OPEN_DOC_STATE = 0x38;
	public static final int FATAL_ERROR_STATE = 0xff;

	/**
	 * Values for getFnLifeState. Each step sets one more low bit: 0x00, 0x01, 0x03, 0x07 and then
	 * 0x0f.
	 */
	public static final int CONFIGURING_FN_STATE = 0x00;
	public static final int FISCALISATION_READY_FN_STATE = 0x01;
	public static final int FISCAL_FN_STATE = 0x03;
	public static final int POSTFISCAL_FN_STATE = 0x07;
	public static final int READ_DATA_FN_STATE = 0x0f;

	/**
	 * Codes for getPrinterState. PRINTER_ERROR and PRINTER_WRONG_ANSWER share the value 5, so a
	 * comparison against either one matches both.
	 */
	public static final int PRINTER_OFFLINE = 0;
	public static final int PRINTER_PAPER_END = 1;
	public static final int PRINTER_PAPER_NEAR_END = 2;
	public static final int PRINTER_COVER_OPENED = 3;
	public static final int PRINTER_RECOVERABLE_ERROR = 4;
	public static final int PRINTER_ERROR = 5;
	public static final int PRINTER_WRONG_ANSWER = 5;

	/** Флаги системы */
	private int fnflags;

	/** Состояние системы */
	private int state;

	/** Состояние фискального накопителя */
	private int fnLifeState;

	/** Состояние принтера */
	private byte printerState;

	/** Дата окончания срока эксплуатации ФН */
	private Date fnEndDate;

	public ShortStatus() {
	}

	public Date getDate() {
		return fnEndDate;
	}

	/**
	 * The month goes straight to Calendar.set, which counts months from 0, so month 2 means March.
	 * Starting from the epoch instant fixes the time of day and the milliseconds. Two calls with
	 * the same day, month and year therefore give equal Dates, and equals and hashCode rely on
	 * that.
	 */
	public void setDate(int day, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0);
		cal.set(year, month, day);
		this.fnEndDate = cal.getTime();
	}

	public byte getPrinterState() {
		return printerState;
	}

	public void setPrinterState(byte printerState) {
		this.printerState = printerState;
	}

	public int getFlags() {
		return fnflags;
	}

	public void setFlags(int flags) {
		this.fnflags = flags;
	}

	public int getMode() {
		return state;
	}

	public void setMode(int state) {
		this.state = state;
	}

	public int getFnLifeState() {
		return fnLifeState;
	}

	public void setFnLifeState(int fnLifeState) {
		this.fnLifeState = fnLifeState;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof ShortStatus) {
			ShortStatus st = (ShortStatus) obj;
			// The dates must be both null, or both non-null and equal. Any other pairing makes the
			// snapshots differ before the numeric fields are checked.
			if (fnEndDate != null
			        && (st.fnEndDate == null || !st.fnEndDate.equals(fnEndDate))
			        || fnEndDate == null && st.fnEndDate != null) {
				return false;
			}
			return fnflags == st.fnflags && state == st.state
			        && fnLifeState == st.fnLifeState
			        && printerState == st.printerState;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, so equal snapshots get equal hashes.
		// With every field zero and no date, the result is 5 × 29^5 = 102555745.
		int hash = 5;
		hash = 29 * hash + this.fnflags;
		hash = 29 * hash + this.state;
		hash = 29 * hash + this.fnLifeState;
		hash = 29 * hash + this.printerState;
		hash = 29 * hash + (this.fnEndDate != null ? this.fnEndDate.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Flags print as two hex digits, so 10 gives 0x0a. The end-of-life date is left out of the
		// text.
		StringBuilder sb = new StringBuilder();
		sb.append("Status");
		sb.append('[');
		sb.append("flags=");
		sb.append(String.format("0x%02x", fnflags));
		sb.append(',');
		sb.append("mode=");
		sb.append(state);
		sb.append(',');
		sb.append("fnLifeState=");
		sb.append(fnLifeState);
		sb.append(',');
		sb.append("PrinterState=");
		sb.append(printerState);
		sb.append(']');

		return sb.toString();
	}
}
