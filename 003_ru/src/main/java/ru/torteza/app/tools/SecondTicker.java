/*
 * Adds one to the shared UptimeCounter seconds count on each call.
 */
package ru.torteza.app.tools;

final class SecondTicker extends UptimeCounter {

    public static void tick() {
        seconds++;
    }

}
