/*
 * Callback for dispenser device events; it receives no data about the event.
 */
package ru.torteza.hdw.dev.cashdisp;

public interface DeviceListener
{

    void onEvent();

}
