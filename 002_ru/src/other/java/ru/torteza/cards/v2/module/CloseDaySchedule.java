/*
 * Stores at most one closing time per weekday; a later entry for the same day replaces the earlier
 * one.
 */
package ru.torteza.cards.v2.module;

import java.util.HashMap;
import java.util.Map;

public class CloseDaySchedule{
    private Map<Day,Time> schedule = new HashMap<Day,Time>();

    public class Time{
        final private int hour;
        final private int minute;
        /**
         * Rejects hours outside 0 to 23 and minutes outside 0 to 59 with IllegalArgumentException.
         */
        Time(int hour,int minute){
            if(hour > 23 || hour < 0)throw new IllegalArgumentException("wrong hour: "+hour+" at closeday schedule.");
            this.hour = hour;
            if(minute > 59 || minute < 0)throw new IllegalArgumentException("wrong minute: "+minute+" at closeday schedule.");
            this.minute = minute;
        }
        public int getHour(){
            return hour;
        }
        public int getMinute(){
            return minute;
        }
        @Override
        public String toString(){
            // Prints the minute before the hour, so 22:05 gives "5 22".
            return minute+" "+hour;
        }
    }

    public enum Day{
        MON,
        TUE,
        WED,
        THU,
        FRI,
        SAT,
        SUN
    }

    public void setTimeAtDay(Day day,String time){
        // Expects hour and minute separated by a colon, so "22:05" yields hour 22 and minute 5.
        // Text without a colon fails with ArrayIndexOutOfBoundsException, and non-numeric parts
        // fail with NumberFormatException.
        String[] splittedTime = time.split(":");
        int hour = Integer.parseInt(splittedTime[0]);
        int minute = Integer.parseInt(splittedTime[1]);
        setTimeAtDay(day,new Time(hour,minute));
    }

    public void setTimeAtDay(Day day,Time time){
        schedule.put(day,time);
    }

    /**
     * @return null if no entry
     */
    public Time getTime(Day day){
        return schedule.get(day);
    }
}
