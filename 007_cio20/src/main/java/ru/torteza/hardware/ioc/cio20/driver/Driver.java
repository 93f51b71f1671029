/*
 * Drives the CIO-20 board through a polling loop, exposing its 20 inputs as sensors and its 20
 * outputs through IOController. The loop initializes lazily, then on each pass pushes input states
 * to sensor listeners and logs output changes. Any failure closes the port and clears inited, so
 * the next pass reopens the port and initializes again. Door openings run on their own threads,
 * pulsing an output until a sensor reports the door open; they share the single Api with the loop.
 */
package ru.torteza.hardware.ioc.cio20.driver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.ioc.cio20.api.Api;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.ioc.DoorApi;
import ru.torteza.hdw.dev.ioc.DoorTask;
import ru.torteza.hdw.dev.ioc.IOController;
import ru.torteza.hdw.dev.ioc.IOControllerDriver;
import ru.torteza.hdw.dev.ioc.IOControllerException;
import ru.torteza.hdw.dev.ioc.IOLinesState;
import ru.torteza.hdw.dev.ioc.LineState;
import ru.torteza.hdw.dev.sensors.Sensor;
import ru.torteza.hdw.dev.sensors.SensorDriver;
import ru.torteza.hdw.dev.sensors.SensorEvent;
import ru.torteza.hdw.dev.sensors.SensorsListener;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.io.util.SerialPortInfo;

/**
 * Драйвер платы ввода-вывода CIO-20.
 * вход: маска 20 бит
 * выход: маска 20 бит
 */
public class Driver extends SensorDriver implements IOControllerDriver, IOController {
    
    /**
     * Reported in DeviceInfo; this is separate from the "2.0.0" passed to the superclass.
     */
    private static final String DRIVER_VERSION = "2.1.0";
    
    private final Api api;
    // для доступа к com-порту
    private final SerialPort port;
    private final DoorApi doorApi;
    // маркер проведения инициализации устройства
    private boolean inited = false;
    // последнее запомнное состояние выходов
    private Integer lastOutputs;

    public Driver(SerialPort port, Logger log) {
        // передаем Id устройства, порт и версию
        super(new DeviceId((short) 21, "CIO-20", (short) 0), port, "2.0.0", log);
        this.api     = new Api(port, log);
        this.port    = port;
        this.doorApi = new CIO20DoorApi();
        // Registers the 20 sensors at construction so they already exist when updateSensorState
        // reads them by index.
        registrationSensor();
    }

    /**
     * The constructor IOControllerFactory looks up by reflection: (SerialPort, slf4j Logger). The
     * driver logs through log4j under the same logger name.
     */
    public Driver(SerialPort port, org.slf4j.Logger log) {
        this(port, Logger.getLogger(log.getName()));
    }

    @Override
    protected void _run() throws InterruptedException {
        while( ! Thread.currentThread().isInterrupted()) {
            try {
                // After init the same pass continues straight into polling.
                if( ! inited) {
                    init();
                }
                updateSensorState();
                checkOuts();
                pause(500);
            } catch(IOException | IOControllerException ex) { 
                // On a failure the driver reports it, waits, closes the port and marks itself
                // uninitialized, so the next pass reruns init, which reopens the port.
                onError(ex);
                pauseWithJitter(800, 500);
                api.close();
                inited = false;
            } catch(InterruptedException ex) {
                // Restoring the flag makes the while condition end the loop.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    @Override
    public DoorApi getDoorApi() {
        return doorApi;
    }
    
    private void checkOuts() throws IOControllerException {
        int res = api.outputsInfo();
        // The null check comes first so the Integer is never unboxed while empty.
        if(lastOutputs == null || res != lastOutputs) {
            log.info("New outputs: " + ByteUtils.intToHexByte(res));
            lastOutputs = res;
        }
    }
    
    private void registrationSensor() {
        // Lines are registered in order 1 to 20 with device type 21.
        for(int i = 1; i <= 20; i++) {
            super.registrationSensor(new Sensor((short) 21, 1, i));
        }
    }
    
    private void init() throws IOException, IOControllerException {
        log.info("INIT");
        api.open();
        // Turns unasked input reports off and switches every output off before reading device
        // info.
        api.autodetectin(false);
        // A line of -1 addresses all outputs at once.
        setOutputStatus(-1, LineState.STATUS_OFF);
        // получаем информацию об устройстве
        DeviceInfo di = new DeviceInfo((short) 21, "CIO-20");
        di.setDriver(DRIVER_VERSION);
        // May be null when the sn? request failed.
        di.setSerial(api.getSerialNumber());
        di.setPort(SerialPortInfo.describe(port));
        di.setModel(api.getName());
        log.info("    Model: " + di.getModel());
        log.info("    Serial number: " + di.getSerial());
        log.info("    Port:" + di.getPort());
        // обновляем информацию
        updateInfo(di);
        // обновляем состояние
        setState(new DeviceState((short) 21, 0));
        // ставим флаг проинициализировали...
        inited = true;
    }

    private void updateSensorState() throws IOException {
        try {
            // получаем состояние линий входов
            IOLinesState states = createIOLinesState(api.inputsInfo());
            List<Sensor> sensors = getSensors();
            // States always hold 20 entries, so position i of getSensors receives bit i of the
            // input mask; at least 20 sensors must be registered.
            for(int i = 0; i < states.getSize(); i++) {
                Sensor sensor       = sensors.get(i);
                LineState lineState = states.getLineState(i);
                // Called for every line on every pass, whether or not its state changed.
                sensor.notifyListeners((lineState.getValue()));
            }
        } catch(IOControllerException ex) {
            // Rethrown as IOException and handled by the error path in _run.
            throw new IOException(ex);
        }
    }

    @Override
    public IOController getIOController() {
        return this;
    }

    @Override
    public IOLinesState getOutputStatus() throws IOControllerException {
        return createIOLinesState(api.outputsInfo());
    }

    @Override
    public IOLinesState getInputStatus() throws IOControllerException {
        return createIOLinesState(api.inputsInfo());
    }
    
    @Override
    public void setOutputStatus(int line, LineState status) throws IOControllerException {
        // Any other value goes to outNN unchanged; the zero-padded format expects a line number
        // from 0 to 99.
        if(line == -1) {
            api.outs(status == LineState.STATUS_ON);
        } else {
            api.outNN(line, status == LineState.STATUS_ON);
        }
    }

    /**
     * Only the low 20 bits are used, and bit i becomes entry i. For example, bitmap 5 gives ON at
     * entries 0 and 2 and OFF elsewhere.
     */
    public IOLinesState createIOLinesState(int bitmap) {
        ArrayList<LineState> arrayList = new ArrayList<>();
        for(int i = 0; i < 20; i++) {
            int currentBit = bitmap & (1 << i);
            arrayList.add((currentBit != 0) ? LineState.STATUS_ON : LineState.STATUS_OFF);
        }
        return new IOLinesState(arrayList);
    }

    /**
     * The door number serves both as the output line to pulse and as the sensor id to watch.
     */
    public class CIO20DoorApi implements DoorApi {
        
        @Override
        public DoorTask openDoor(final int number) throws IOControllerException {
            
            final Runnable task = new Runnable() {
                
                // Linear search by id. When nothing matches it returns null, and run then ends
                // without touching any output.
                private Sensor searchSensorById(int number) {
                    for(Sensor s: getSensors()) {
                        if(s.getId() == number) {
                            return s;
                        }
                    }
                    return null;
                }

                @Override
                public void run() {
                    log.info("Start open door task...");
                    final Object lock = new Object();
                    // A one-element array lets the anonymous listener set the flag. It is written
                    // under the lock, and the loop also reads it under the lock before waiting.
                    final boolean[] doorOpen = {false};
                    Sensor sensor = searchSensorById(number);
                    if(sensor == null) {
                        return;
                    }
                    log.info("Select sensor: " + sensor);
                    SensorsListener sensorsListener = new SensorsListener() {
                        public void onChange(SensorEvent event) {
                            // тип 1 - дверь открыта
                            if(event.getType() == 1) {
                                log.info("The door was opened");
                                synchronized(lock) {
                                    doorOpen[0] = true;
                                    lock.notify();
                                }
                            }
                        }
                    };
                    // Added before the first pulse so an opening during the pulse is not missed.
                    sensor.addListener(sensorsListener);
                    try {
                        int attempt = 0;
                        // Each attempt switches the output on, pauses 1500, switches it off, then
                        // waits up to 5000 for the listener's notify. Checking the flag under the
                        // lock skips the wait if the notify already happened.
                        while( ! doorOpen[0]) {
                            log.info("Attempt #" + (attempt++));
                            setOutputStatus(number, LineState.STATUS_ON);
                            pause(1500);
                            setOutputStatus(number, LineState.STATUS_OFF);
                            synchronized(lock) {
                                if( ! doorOpen[0]) {
                                    lock.wait(5000);
                                }
                            }
                        }
                    } catch(InterruptedException ex) {
                        // An interrupt, normally from cancel, ends the attempts; the flag is
                        // restored for the thread.
                        Thread.currentThread().interrupt();
                        log.warn(ex.getMessage());
                    } catch(Exception ex) {
                        // Any other failure, such as an IOControllerException from
                        // setOutputStatus, ends the task without another attempt.
                        log.error(ex, ex);
                    } finally {
                        // The listener is removed on every exit path, so finished tasks stop
                        // receiving sensor events.
                        sensor.removeListener(sensorsListener);
                        log.info("...stop open door task");
                    }
                }
            };
            
            // openDoor returns at once; the task keeps running until the door opens, an error
            // occurs or cancel interrupts it.
            Thread taskThread = new Thread(task);
            taskThread.start();
            return new DoorTaskCIO20(taskThread, number);
        } 
    }
    
    public class DoorTaskCIO20 implements DoorTask {

        private final Thread task;
        private final int number;

        public DoorTaskCIO20(Thread task, int number) {
            this.task   = task;
            this.number = number;
        }
        
        /**
         * Interrupts the task and waits for it to finish, then forces the output off. An interrupt
         * during the 1500 pause skips the task's own OFF step, so this step is needed even after
         * the task has ended.
         */
        @Override
        public void cancel() throws IOControllerException {            
            log.info("Cancel 'open door' task");
            if(task.isAlive()) {
                log.info("Task is alive");
                task.interrupt();
                try {
                    task.join();
                } catch(InterruptedException ex) {
                    // If the join is interrupted, the flag is restored and the output is still
                    // switched off below.
                    Thread.currentThread().interrupt();
                }
                log.info("Task was joined");
            }
            log.info("Close cell number: " + number);
            setOutputStatus(number, LineState.STATUS_OFF);
        }
    }
}
