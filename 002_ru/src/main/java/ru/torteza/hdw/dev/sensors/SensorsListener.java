package ru.torteza.hdw.dev.sensors;

/**
 * Listener of a sensor's value changes.
 */
public interface SensorsListener {

    void onChange(SensorEvent event);
}
