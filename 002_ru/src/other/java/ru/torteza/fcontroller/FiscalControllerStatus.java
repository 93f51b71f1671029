/*
 * Serializable snapshot of a controller's health: operable, online, number of queued sums, and
 * time of the last successful ping. CknoFiscalController saves it in its data file and compares
 * snapshots to decide when to notify listeners.
 */
package ru.torteza.fcontroller;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class FiscalControllerStatus implements Serializable {

	private static final long serialVersionUID = 2267051070112947234L;

	private boolean isOperable;
	private boolean isOnline;
	private short queueSize;
	private Date lastSuccessPing;

	public FiscalControllerStatus(boolean isOperable, boolean isOnline, short queueSize, Date lastSuccessPing) {
		this.isOperable = isOperable;
		this.isOnline = isOnline;
		this.queueSize = queueSize;
		this.lastSuccessPing = lastSuccessPing;
	}

	public boolean isOperable() {
		return isOperable;
	}

	public void setOperable(boolean operable) {
		isOperable = operable;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean online) {
		isOnline = online;
	}

	public short getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(short queueSize) {
		this.queueSize = queueSize;
	}

	public Date getLastSuccessPing() {
		return lastSuccessPing;
	}

	public void setLastSuccessPing(Date lastSuccessPing) {
		this.lastSuccessPing = lastSuccessPing;
	}

	/**
	 * Ignores lastSuccessPing, so two snapshots that differ only in ping time are equal, and
	 * CknoFiscalController does not treat that difference as a status change.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FiscalControllerStatus that = (FiscalControllerStatus) o;
		return isOperable == that.isOperable && isOnline == that.isOnline && queueSize == that.queueSize;
	}

	@Override
	public int hashCode() {
		return Objects.hash(isOperable, isOnline, queueSize);
	}

	@Override
	public String toString() {
		return "FiscalControllerStatus{" +
				"isOperable=" + isOperable +
				", isOnline=" + isOnline +
				", queueSize=" + queueSize +
				'}';
	}
}
