/*
 * Options object handed to sensor driver constructors; it carries no settings.
 */
package ru.torteza.hdw.dev.sensor;

public class SensorOptions{
    public SensorOptions(){
    }
}
