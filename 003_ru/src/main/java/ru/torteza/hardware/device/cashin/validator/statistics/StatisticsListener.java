/*
 * Callback contract through which a listener receives each statistics Event.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

public interface StatisticsListener {

    void notify(Event event);
}
