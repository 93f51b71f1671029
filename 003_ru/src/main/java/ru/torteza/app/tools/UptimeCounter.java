/*
 * Holds the seconds count; getMinutes truncates, so 125 seconds gives 2.
 */
package ru.torteza.app.tools;

public class UptimeCounter {

    static long seconds = 0;

    public static long getSeconds() {
        return seconds;
    }

    @SuppressWarnings("unused")
    private static long getMinutes() {
        return seconds / 60;
    }


}
