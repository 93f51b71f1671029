/*
 * Keeps one close-of-day time per weekday in a map. A time comes either as an already checked Time
 * or as an "H:M" string that is split, parsed and range-checked before it is stored. getTime reads
 * it back and gives null for a day never set.
 */
package ru.torteza.cards.v2.module;

import java.util.HashMap;
import java.util.Map;

public class CloseDaySchedule {

    private Map<Day, Time> schedule = new HashMap<>();

    public CloseDaySchedule() {
    }

    public void setTimeAtDay(Day day, String time) {
        // "21:30" yields hour 21 and minute 30; a string without a colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] splittedTime = time.split(":");
        int hour = Integer.parseInt(splittedTime[0]);
        int minute = Integer.parseInt(splittedTime[1]);
        setTimeAtDay(day, new Time(hour, minute));
    }

    public void setTimeAtDay(Day day, Time time) {
        schedule.put(day, time);
    }

    public Time getTime(Day day) {
        return schedule.get(day);
    }

    public enum Day {
        MON, TUE, WED, THU, FRI, SAT, SUN
    }

    public class Time {

        private final int hour;
        private final int minute;

        /**
         * Rejects hours outside 0..23 and minutes outside 0..59, so a constructed Time is always
         * in range.
         */
        Time(int hour, int minute) {
            if (hour > 23 || hour < 0) {
                throw new IllegalArgumentException("wrong hour: " + hour + " at closeday schedule.");
            } else {
                this.hour = hour;
            }
            if (minute > 59 || minute < 0) {
                throw new IllegalArgumentException("wrong minute: " + minute + " at closeday schedule.");
            } else {
                this.minute = minute;
            }
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public String toString() {
            return minute + " " + hour;
        }
    }
}
