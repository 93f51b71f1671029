/*
 * Base class for sensor drivers. It holds the port, the device id and a list of Sensors, and runs
 * a polling loop on a thread made in the constructor. Subclasses supply poll, which run calls over
 * and over until the thread is interrupted, and then run closes the port.
 */
package ru.torteza.hdw.dev.sensor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.io.Port;

/**
 * Все сенсорные устройства должны быть потомками класса SensorDriver.
 */
public abstract class SensorDriver extends BaseDevice implements Runnable{
	private final    ArrayList<Sensor> sensors;
    private final List<Thread> threads;
	private final Port                port;
    private final   DeviceId deviceId;
    private Logger logger;

    protected SensorDriver(DeviceId deviceId, Port port, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion,log);
        this.port = port;
        this.deviceId = deviceId;
        logger = log;
        sensors = new ArrayList<Sensor>();
        threads = new ArrayList<Thread>(1);
        // The single thread is created but not started here; it runs this driver's run method and
        // is named "drv(" plus the device type plus ")".
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
    }


    @Override
    public final ArrayList<Sensor> getSensors(){
        return sensors;
    }

    private List<Thread> getThreads(){
        return threads;
    }

    private void addSensor(final Sensor snr){
		if (snr == null){
			throw new IllegalArgumentException("Sensor is not set");
        }
        sensors.add(snr);
	}

	private boolean removeSensor(final Sensor snr){
		if (snr == null){
			throw new IllegalArgumentException("Sensor is not set");
        }
            return sensors.remove(snr);
    }

    @Override
	public void run(){
		logger.info("Start sensor device driver");
        if (port != null){
            logger.info("Port: " + port.asStr());
        }
		logger.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getType());

        try {
            // The loop ends when the interrupt flag is set between polls or when poll throws
            // InterruptedException.
            while (!Thread.currentThread().isInterrupted()) {
                poll();
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again for code further
            // up on this thread.
            Thread.currentThread().interrupt();
        }

        // Runs after either way out of the loop, once polling has stopped.
        if (port != null){
            port.close();
		}

		logger.info("Stop thread");
    }


    protected abstract void poll() throws InterruptedException;

    @Override
    public final List getSensorList(){
        return sensors;
    }
}
