/*
 * Immutable snapshot of one sensor reading: the identity fields copied from a Sensor plus the new
 * value, rendered as text through HdwMsg lookups by sensor type.
 */
package ru.torteza.hdw.dev.sensor;

import ru.torteza.hdw.handling.HdwMsg;

public final class SensorEvent{

	private final short deviceClass;
	private final int   type;
	private final int   id;
	private final int   value;

    private SensorEvent(short deviceClass, int type, int id, int value){
        this.deviceClass = deviceClass;
        this.type = type;
        this.id = id;
        this.value = value;
    }

    /**
     * Only the sensor's class, type and id are copied; the Sensor itself is not kept.
     */
    public SensorEvent(Sensor sensor, final int newValue){
		deviceClass = sensor.getDeviceClass();
		type = sensor.getSensorType();
		id = sensor.getId();
		value = newValue;
    }

    private short getDeviceClass(){
        return deviceClass;
    }

    private int getType() {
        return type;
    }

    private int getId(){
        return id;
    }

    private int getValue(){
        return value;
    }

    public final String toString(){
        // The type selects both the sensor name and the wording of the value, giving text shaped
        // like "<name> #3: <event text>".
        return HdwMsg.getSensor(type) + " #" + id + ": " + HdwMsg.getSensorEvent(type, value);
    }
}
