/*
 * Holds a day number with a blocking time and a creating time in final fields, and compares
 * instances by all three values.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;

public class ZReportDayTime implements Serializable
{
	private static final long serialVersionUID = 9100126842859505817L;

	private final int day;
	private final Date blockingTime;
	private final Date creatingTime;

	public ZReportDayTime(int day, Date blockingTime, Date creatingTime)
	{
		this.day = day;
		this.blockingTime = blockingTime;
		this.creatingTime = creatingTime;
	}

	public int getDay()
	{
		return day;
	}

	public Date getBlockingTime()
	{
		return blockingTime;
	}

	public Date getCreatingTime()
	{
		return creatingTime;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		if (!(obj instanceof ZReportDayTime))
			return false;

		ZReportDayTime sched;
		// Matches only when the day is equal and both Dates are equal by Date.equals, which means
		// the same millisecond.
		if ((sched = (ZReportDayTime) obj).day == day && sched.blockingTime.equals(blockingTime) && sched.creatingTime.equals(creatingTime))
			return true;

		return false;
	}

	@Override
	public int hashCode()
	{
		int hash;
		// Uses only day, which stays consistent with equals because equal objects share a day; for
		// example, day 3 gives 298.
		return hash = 295 + day;
	}

	@Override
	public String toString()
	{
		return "ZReportDayTime{" + "day=" + day + ", blockingTime=" + blockingTime + ", creatingTime=" + creatingTime + '}';
	}
}
