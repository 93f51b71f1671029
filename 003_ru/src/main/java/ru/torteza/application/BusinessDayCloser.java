/*
 * Closes the card module's business day on a weekly timetable, and on startup when a scheduled
 * closing was missed. start() turns each day of CloseDaySchedule that has a time into a cron4j
 * pattern, and all of them share one ClosingTask. When at least one day was scheduled, start()
 * also reads the last closing date from a serialized file. It runs the task at once if no date is
 * stored or if isClosingDue finds a scheduled closing newer than it. ClosingTask writes the date
 * back after each successful closing, so the file links runs across restarts.
 */
package ru.torteza.application;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.CloseDaySchedule.Day;
import ru.torteza.cards.v2.module.CloseDaySchedule.Time;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.relay.UserInterfaceEventRelay;
import ru.torteza.system.util.PathUtils;

public final class BusinessDayCloser {
	private final CloseDaySchedule closeDaySchedule;
	/**
	 * A single task instance is shared by every cron entry and by the startup run.
	 */
	private final Runnable closingTask = new ClosingTask();
	/**
	 * Holds one serialized Date: the moment of the last successful closing.
	 */
	private final File stateFile = new File(PathUtils.getAppHome() + File.separator + "data"
			+ File.separator + "closedaytime.obj");
	private final Scheduler scheduler = new Scheduler();
	private final Logger log;

	public BusinessDayCloser(final CloseDaySchedule closeDaySchedule, final Logger log) {
		this.closeDaySchedule = closeDaySchedule;
		this.log = log;
	}

	public final void start() {
		log.info("****************************************************************************");
		log.info("Reading close day schedule");
		int count = 0;
		// Each Day's toString goes into the cron pattern unchanged, so it must be a value cron4j
		// accepts in the day-of-week field.
		for (final Day day : CloseDaySchedule.Day.values()) {
			final Time time;
			if ((time = this.closeDaySchedule.getTime(day)) != null) {
				// cron pattern: minute hour * * day-of-week
				this.scheduler.schedule(
						String.format("%d %d * * %s", time.getMinute(), time.getHour(),
								day.toString()), this.closingTask);
				this.log.info("Scheduled closeday task at: " + time.getHour() + ":"
						+ time.getMinute() + " " + day.toString());
				++count;
			}
		}
		// With nothing scheduled, the scheduler is never started and no catch-up closing runs.
		if (count > 0) {
			this.scheduler.start();
			this.log.info("***************************");
			Date date;
			// A missing or unreadable file yields null, which forces a closing on start.
			if ((date = this.readLastClosingDate()) == null || this.isClosingDue(date)) {
				this.log.info("Need to close day on start");
				// Runs on its own thread so start() returns without waiting for the closing to
				// finish.
				new Thread(this.closingTask, "ClosingOnStart").start();
			}
			this.log.info("Business day closer inited. Days scheduled: " + count);
		} else {
			this.log.info("Close day schedule unavailable. Stopping scheduler");
		}
		this.log.info("****************************************************************************");
	}

	/**
	 * Returns null on any read error, including a missing file, or when the stored object is not a
	 * Date.
	 */
	private Date readLastClosingDate() {
		try (final ObjectInputStream input = new ObjectInputStream(new FileInputStream(
				this.stateFile))) {
			final Object obj;
			if ((obj = input.readObject()) instanceof Date) {
				return (Date) obj;
			}
		} catch (IOException | ClassNotFoundException e) {
			this.log.error("Can't read the last date.", e);
		}
		return null;
	}

	/**
	 * Finds the latest scheduled closing moment not after now and reports whether it is later than
	 * the given last closing date. Example: with only MON 23:00 scheduled and now Wednesday 10:00,
	 * the walk starts at Tuesday, steps back to Monday and gives Monday 23:00; a last closing on
	 * the previous Friday returns true.
	 */
	private boolean isClosingDue(final Date expected) {
		final Date now;
		final String dowNow = new SimpleDateFormat("EE", Locale.ENGLISH).format(
				now = new Date()).toUpperCase(Locale.ENGLISH);
		// Day.valueOf needs the upper-cased English short day name, such as WED, to match a Day
		// constant, or it throws.
		final Time time = this.closeDaySchedule.getTime(Day.valueOf(dowNow));
		Date date = DateUtils.addDays(now, -1);
		// Today counts only once its closing minute has been reached; otherwise the search starts
		// from yesterday.
		if (time != null) {
			final Date today = DateUtils.setHours(
					DateUtils.setMinutes(now, time.getMinute()), time.getHour());
			if (DateUtils.truncatedCompareTo(now, today, Calendar.MINUTE) >= 0) {
				date = now;
			}
		}
		Date closeDay = null;
		// Steps back at most seven days; once a scheduled day is found, date stops moving, so
		// later passes recompute the same closeDay.
		for (int i = 0; i < 7; ++i) {
			final String dow2 = new SimpleDateFormat("EE", Locale.ENGLISH).format(date)
					.toUpperCase(Locale.ENGLISH);
			final Time closeTime;
			if ((closeTime = this.closeDaySchedule.getTime(Day.valueOf(dow2))) == null) {
				date = DateUtils.addDays(date, -1);
			} else {
				closeDay = DateUtils.setMinutes(DateUtils.setHours(date, closeTime.getHour()),
						closeTime.getMinute());
			}
		}
		// No scheduled day within the past week means no closing is due.
		if (closeDay == null) {
			return false;
		}
		final SimpleDateFormat fmt = new SimpleDateFormat(" EE dd.MM.yyyy HH:mm");
		this.log.info("Now date : " + fmt.format(now));
		this.log.info("Expected closing day date : " + fmt.format(closeDay));
		this.log.info("Last closing day date : " + fmt.format(expected));
		// A closing is due only when the expected moment is strictly later than the recorded one
		// after truncation, so an equal date returns false.
		if (DateUtils.truncatedCompareTo(closeDay, expected, 12) > 0) {
			return true;
		}
		return false;
	}

	final class ClosingTask implements Runnable {
		private BusinessDayCloser owner;

		private ClosingTask() {
			this.owner = BusinessDayCloser.this;
		}

		@Override
		public final void run() {
			try {
				// Skips the closing when the manager isn't ready and leaves the stored date
				// unchanged, so the next start retries.
				if (CardModuleStore.getInstance().isManagerReady()) {
					CardModuleStore.getInstance().openSession(new UserInterfaceEventRelay())
							.closeBusinessDay();
					final Date date;
					// The date is saved only after closeBusinessDay returns; any exception skips
					// saving and is logged at info level.
					this.saveLastClosingDate(date = new Date());
				}
			}
			catch (Exception e) {
				owner.log.info("day not closed", e);
			}
		}

		private void saveLastClosingDate(final Date date) {
			try (final ObjectOutputStream output = new ObjectOutputStream(
					new FileOutputStream(this.owner.stateFile))) {
				output.writeObject(date);
			} catch (IOException e) {
				this.owner.log.error("Can't write the last date.", e);
			}
		}
	}
}
