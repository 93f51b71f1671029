/*
 * Holds a day number with a blocking and a creating Date, whose references are fixed at
 * construction. Equality covers all three values while the hash uses only the day, so objects that
 * are equal always share a hash.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;

public class ZReportDayTime implements Serializable {
	private static final long	serialVersionUID	= 9100126842859505817L;
	private final int day;
	private final Date blockingTime;
	private final Date creatingTime;
	

	public ZReportDayTime(int day, Date blockingTime, Date creatingTime) {
		super();
		this.day = day;
		this.blockingTime = blockingTime;
		this.creatingTime = creatingTime;
	}

	public int getDay() {
		return day;
	}

	public Date getBlockingTime() {
		return blockingTime;
	}

	public Date getCreatingTime() {
		return creatingTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ZReportDayTime)) {
			return false;
		}
		ZReportDayTime sched = (ZReportDayTime) obj;
		return sched.day == day && sched.blockingTime.equals(blockingTime) && sched.creatingTime.equals(creatingTime);
	}

	@Override
	public int hashCode() {
		// Only day feeds the hash: day 3 gives 59 * 5 + 3 = 298, so schedules for one day collide
		// in hash tables yet equals still tells them apart.
		int hash = 5;
		hash = 59 * hash + this.day;
		return hash;
	}

	@Override
	public String toString() {
		return "ZReportDayTime{" + "day=" + day + ", blockingTime=" + blockingTime + ", creatingTime=" + creatingTime + '}';
	}
	
}
