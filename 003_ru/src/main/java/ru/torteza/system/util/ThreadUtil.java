/*
 * Sleeps without a checked exception. An interrupt ends the sleep early and sets the thread's
 * interrupt flag again so callers can see it.
 */
package ru.torteza.system.util;

public class ThreadUtil {
    public static void sleep(long interval) {
        try {Thread.sleep(interval); } catch (InterruptedException ex) { 
            Thread.currentThread().interrupt();
        }
    }
    
}
