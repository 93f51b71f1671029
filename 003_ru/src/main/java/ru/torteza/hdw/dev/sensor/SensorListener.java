/*
 * Receives SensorEvents from Sensor.update; 0 and 1 are the off and on signals, and the state
 * names are aliases for them.
 */
package ru.torteza.hdw.dev.sensor;

public interface SensorListener{
    public static int SIGNAL_OFF = 0;
    public static int SIGNAL_ON = 1;
    public static int STATE_INACTIVE = SIGNAL_OFF;
    public static int STATE_ACTIVE = SIGNAL_ON;

    void onEvent(SensorEvent event);
}
