/*
 * Immutable parameters for a date-range report: begin and end dates, a detailed flag, a password
 * and a listener of the queue package's KkmListener type. Only the four-argument constructor is
 * public.
 */
package ru.torteza.hardware.device.print.kkm;

import java.util.Date;

import ru.torteza.hardware.device.print.queue.KkmListener;

public final class ReportByDate {

	private Date begin;
	private Date end;
	private boolean detailed;
	private String password;
	private KkmListener listener;
	
	public ReportByDate(Date begin, Date end, boolean detailed, String password) {
		// Delegates to the private constructor with a null listener.
		this(begin, end, detailed, password, null);
	}

	private ReportByDate(Date begin, Date end, boolean detailed, String password, KkmListener listener) {
		this.begin = begin;
		this.end = end;
		this.detailed = detailed;
		this.password = password;
		this.listener = null;
	}

	public final Date getBegin() {
		return begin;
	}

	public final boolean isDetailed() {
		return detailed;
	}
	
	public final Date getEnd() {
		return end;
	}

	public final KkmListener getListener() {
		return listener;
	}
	
	public final String getPassword() {
		return password;
	}

	@Override
	public final String toString() {
		// Leaves out the password and the listener.
		return "ReportByDate[begin=" + begin + ",end=" + end + ",detailed=" + detailed + ']';
	}
	
}
