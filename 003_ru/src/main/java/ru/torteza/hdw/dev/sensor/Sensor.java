/*
 * Holds one sensor's identity (device class, type, id) and its last reported value, and pushes a
 * SensorEvent to every registered SensorListener when update is called. Whether an update that
 * repeats the last value still notifies depends on statesType, which is fixed at construction.
 */
package ru.torteza.hdw.dev.sensor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Сенсор - датчик
 */
public final class Sensor{
    private static int KIND_FIRST = 1;
    private static int KIND_SECOND = 2;
    private static int KIND_THIRD = 3;
    // listeners are notified on every update, even with an unchanged value
    private static int STATES_ALWAYS = 1;
    // listeners are notified only when the value changes
    private static int STATES_ON_CHANGE = 2;


	private final short					deviceClass;
	private final int                   sensorType;
	private final int                   id;
	private       int                   lastValue;
    private final int                   statesType;
    private final Set<SensorListener> listeners;

    /**
     * Defaults to on-change notification and keeps listeners in a set backed by a
     * ConcurrentHashMap, whose weakly consistent iterator lets the loop in update run while
     * listeners are added or removed.
     */
    private Sensor(short deviceClass, int sensorKind, int id){
        this.deviceClass = deviceClass;
        this.sensorType = sensorKind;
        this.id = id;
        statesType = STATES_ON_CHANGE;
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<SensorListener, Boolean>());
    }

    /**
     * Takes the notification mode explicitly; listeners here go into a plain HashSet.
     */
    private Sensor(short deviceClass, int type, int id, int statesType){
        this.deviceClass = deviceClass;
        this.sensorType = type;
        this.id = id;
        this.statesType = statesType;
        listeners = new HashSet<SensorListener>();
    }

	public final short 		  getDeviceClass(){return deviceClass;}
	public final int getSensorType(){return sensorType;}
	public final int             getId(){return id;}

    private void					addListener(SensorListener listener){
		// Null is rejected up front so the loop in update never calls onEvent on null.
		if (listener == null){
			throw new NullPointerException("Sensor listener is null");
		}
        listeners.add(listener);
    }

	private void removeListener(final SensorListener snrSensorListener){
		// Null is ignored silently here, unlike addListener, which throws.
		if (snrSensorListener != null){
            listeners.remove(snrSensorListener);
        }
    }

	public final void update(int value){
		// lastValue starts at 0, so in on-change mode a first update(0) notifies nobody; update(5)
		// then notifies, and a second update(5) does not unless statesType is STATES_ALWAYS.
		if (listeners != null && (lastValue != value || statesType == STATES_ALWAYS)) {
            lastValue = value;
            for (SensorListener l : listeners) {
				// Each listener gets its own SensorEvent object carrying the same class, type, id
				// and value.
				l.onEvent(new SensorEvent(this, value));
			} // for
		} // if
	}

    public final String toString(){
        return "Sensor{" +
                "type=" + sensorType +
                ", id=" + id +
                ", lastValue=" + lastValue +
                ", listeners=" + listeners +
                '}';
    }
}
