package ru.torteza.hdw.dev.sensors;

/**
 * A sensor's new value, with the device class, type and id of the sensor that reported it.
 */
public class SensorEvent {
    private final short deviceClass;
    private final int type;
    private final int id;
    private final int value;

    public SensorEvent(Sensor sensor, int value) {
        this.deviceClass = sensor.getDeviceClass();
        this.type = sensor.getType();
        this.id = sensor.getId();
        this.value = value;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SensorEvent{deviceClass=" + deviceClass + ", type=" + type + ", id=" + id + ", value=" + value + '}';
    }
}
