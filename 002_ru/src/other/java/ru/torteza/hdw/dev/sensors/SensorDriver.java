/*
 * Base for sensor drivers that run on their own thread. The constructor creates one thread for
 * this Runnable but does not start it; getThreads exposes it. Subclasses add sensors with
 * registrationSensor. run() logs the port and device identity, hands control to _run, and closes
 * the port once _run returns or is interrupted.
 */
package ru.torteza.hdw.dev.sensors;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.io.Port;

public abstract class SensorDriver extends  BaseDevice
        implements Runnable {

    /*
     * Возможные сенсоры, которые могут быть подключены к устройству
     */
    private final ArrayList<Sensor> sensors;  // возможные сенсоры
    /*
     * Потоки драйвера
     */
    private final List<Thread> threads;
    /*
     * Порт
     */
    private final Port port;
    
    private final DeviceId deviceId;
    
    /*
     * Логгер
     */
    protected Logger log;

    public SensorDriver(DeviceId deviceId, Port port, String baseDrvVersion, Logger log) {
        // The base class gets an slf4j logger looked up by the log4j logger's name, so both write
        // under one category; a null log fails here.
        super(deviceId, baseDrvVersion, org.slf4j.LoggerFactory.getLogger(log.getName()));
        this.port = port;
        this.deviceId = deviceId;
        this.log = log;

        sensors = new ArrayList<Sensor>();
        threads = new ArrayList<Thread>(1);
        // For a device type "Abc" the thread is named "drv(Abc)".
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
    }

    @Override
    public ArrayList<Sensor> getSensors() {
        // The live list is returned, so a caller's changes alter the registered sensors.
        return sensors;
    }
    
    public List<Thread> getThreads() {
        return threads;
    }
    
    protected void registrationSensor(Sensor sensor){
        if (sensor==null){
            throw new IllegalArgumentException("Sensor is not set");
        }
        sensors.add(sensor);
    }
    
    protected boolean unregistrationSensor(Sensor sensor){
        if (sensor==null){
            throw new IllegalArgumentException("Sensor is not set");
        }
        // Sensor does not override equals, so only the same instance is removed; false means it
        // was not registered.
        return sensors.remove(sensor);
    }
    
    @Override
    public void run() {
        log.info("Start sensor device driver");
        if (port != null) {
            log.info("Port: " + port.asStr());
        }

        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());

        try {
            _run();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, and execution goes on to close the port.
            Thread.currentThread().interrupt();
        }

        // The port may be null; closing is skipped then, as is the port line in the log.
        if (port != null) {
            port.close();
        }

        log.info("Stop thread");
    }
    /*
     * Метод работы драйвера.
     * !!! Важно уметь завершать работу
     */
    protected abstract void _run() throws InterruptedException;
}
