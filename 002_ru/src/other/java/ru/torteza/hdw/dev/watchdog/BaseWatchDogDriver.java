/*
 * Base for serial watchdog drivers, whose work runs on one worker thread. That thread opens the
 * device, then in each pass waits up to five seconds for a queued reset request. A request runs
 * rebootModem; a timeout runs pingDevice. An IOException closes the device, pauses one second, and
 * the next pass reopens it. Interruption ends the loop, runs the stopDevice hook and closes the
 * port. resetModem, callable from any thread, only queues a request and calls notifySleep.
 */
package ru.torteza.hdw.dev.watchdog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

public abstract class BaseWatchDogDriver extends BaseDevice
        implements WatchDogDriver, WatchDog, Runnable {

    private static final String BASE_VERSION = "c2.0.0";
    private final List<Thread> threads;

    private final SerialPort port;
    private final Logger log;
    /**
     * Unbounded queue whose element value is never read; each resetModem call adds one entry, so
     * three calls cause three reboots, one per pass.
     */
    private final BlockingQueue<Integer> operations = new LinkedBlockingDeque<>();

    public BaseWatchDogDriver(String type, SerialPort port, Logger log) {
        // Device class 5 and number 0 are fixed for every watchdog driver.
        super(new DeviceId((short) 5, type, (short) 0), BASE_VERSION, log);
        this.port = port;
        this.log = log;

        threads = new LinkedList<>();
        // The thread is created here but not started.
        threads.add(new Thread(this, "drv(" + type + ")"));
    }

    @Override
    public WatchDog getWatchDog() {
        return this;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public void resetModem() {
        operations.add(0);
        notifySleep();
    }

    @Override
    public void run() {
        log.info("Start watchdog driver");
        log.info("Port: " + SerialFmt.format(port));

        DeviceId deviceId = getDeviceId();
        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());

        updateDeviceInfo(createDeviceInfo());
        updateState(0);

        // False until openDevice succeeds, and reset after any IOException so the next pass opens
        // the device again.
        boolean inited = false;
        try {
            int i = 0;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (!inited) {
                        openDevice();
                        inited = true;
                    }

                    // When idle, this yields a ping roughly every five seconds plus the ping's own
                    // time. An interrupt while waiting throws InterruptedException and ends the
                    // loop.
                    Integer op = operations.poll(5, TimeUnit.SECONDS);

                    if (op != null) {
                        rebootModem();
                    } else {
                        pingDevice();
                    }

                    // Counts passes that did not throw before this point; at about five seconds
                    // per idle pass, the log line appears roughly every 500 seconds.
                    if (++i == 100) {
                        log.info("State done");
                        i = 0;
                    }

                    // Reached only when open, reboot or ping and the counter step completed
                    // without an IOException.
                    onConnSuccess();
                } catch (IOException ex) {
                    onConnError(ex);
                    closeDevice();
                    // One-second pause before reconnecting; an interrupt during it ends the loop
                    // through the outer catch.
                    sleep(1000);
                    inited = false;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        log.info("Stop device");
        // stopDevice runs while the port is still open; the port is closed only after it returns.
        stopDevice();
        log.info("Done");
        port.close();
        log.info("Stop thread");
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceId deviceId = getDeviceId();
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        di.setPort(SerialFmt.format(port));

        return di;
    }

    /**
     * No-op hook that subclasses may override to act on the device before the port closes.
     */
    protected void stopDevice() {
    }

    protected abstract void openDevice() throws IOException;

    protected abstract void closeDevice();

    /**
     * IOException from this method or pingDevice goes to the reconnect path; InterruptedException
     * stops the driver.
     */
    protected abstract void rebootModem() throws IOException, InterruptedException;

    protected abstract void pingDevice() throws IOException, InterruptedException;
}
