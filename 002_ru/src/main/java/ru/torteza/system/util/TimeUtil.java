/*
 * Computes time spans from the current moment in the default time zone: milliseconds already
 * elapsed today, and milliseconds left until next midnight or until a chosen hour of the next day.
 */
package ru.torteza.system.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtil {

	/**
	 * Milliseconds from today's 00:00:00 to now, in the default time zone.
	 */
	public static long millisOfDay() {
		Calendar c = new GregorianCalendar();
		// Example: at 01:02:03.004 this gives ((1*60+2)*60+3)*1000+4 = 3723004.
		return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
				+ c.get(Calendar.MILLISECOND);
	}
	
	public static long untilMidnight() {
		Date now = new Date();
		Calendar c = new GregorianCalendar();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date next = c.getTime();
		return next.getTime() - now.getTime();
	}
	
	public static long until(int hour) {
		Date now = new Date();
		Calendar c = new GregorianCalendar();
		// The day is always advanced first, so the target is that hour tomorrow even if it is
		// still ahead today. For example, at 10:00, until(12) returns about 26 hours.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date next = c.getTime();
		return next.getTime() - now.getTime();
	}
}
