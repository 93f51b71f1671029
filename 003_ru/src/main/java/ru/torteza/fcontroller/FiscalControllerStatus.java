/*
 * Serializable snapshot of a controller's state, stored in the data file and passed to listeners.
 * It records whether the controller is operable and online, how many sums are queued, and when a
 * ping last succeeded. Equality and hashing leave out lastSuccessPing, so a new ping time alone
 * does not make a status count as changed.
 */
package ru.torteza.fcontroller;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class FiscalControllerStatus implements Serializable {

	/**
	 * A fixed serialVersionUID keeps status objects already in the data file readable after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 2267051070112947234L;

	private boolean isOperable;

	private boolean isOnline;

	/**
	 * The value is filled from (short) casts of a queue size, so sizes above 32767 wrap around.
	 */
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

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FiscalControllerStatus that = (FiscalControllerStatus) o;
		// lastSuccessPing is left out on purpose, so the Objects.equals check in the controller
		// only fires on flag or queue-size changes.
		return isOperable == that.isOperable && isOnline == that.isOnline && queueSize == that.queueSize;
	}

	@Override
	public int hashCode() {
		return Objects.hash(isOperable, isOnline, queueSize);
	}

	@Override
	public String toString() {
		// Leaves out lastSuccessPing, which matches equals.
		return "FiscalControllerStatus{" + "isOperable=" + isOperable + ", isOnline=" + isOnline + ", queueSize=" + queueSize + '}';
	}

}
