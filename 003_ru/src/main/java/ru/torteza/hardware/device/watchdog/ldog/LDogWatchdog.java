/*
 * Polls a device from a background daemon thread that the constructor starts, and lets callers run
 * a reset query. Every port access goes through a synchronized method that opens the port, runs
 * one LDogProtocol query and closes the port, so the pinger and callers of reset take turns on it.
 * The pinger first reads the device's timeouts into a field, then sends a status query every ten
 * seconds until its thread is interrupted.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Thread-safety: все методы класса потокобезопасны
 *
 */
public final class LDogWatchdog extends EventDispatcher {

    private final LDogProtocol protocol;
    private final DeviceInfo info;
    private final Logger log = Logger.getLogger("watchdog");
    private LDogTimeouts timeouts;

    public LDogWatchdog(SerialPort port) {
        log.setAdditivity(false);
        this.protocol = new LDogProtocol(port);
        this.info = new DeviceInfo(DeviceType.LDog);
        info.setVendor("Liskom");
        info.setPort(port.getName());
        // The thread starts before the constructor returns, so polling begins as soon as the
        // object exists.
        Thread th = new Thread(new Pinger(), "LiskomWatchDogPinger");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public synchronized void reset() throws IOException {
        try{
            protocol.open();
            // Only the timer-mode query is sent, and its result is not used.
            protocol.isStarted();
        }catch(IOException e){
            throw e;
        }finally{
            protocol.close();
        }
    }

    private synchronized void resetTimer() throws IOException {
        try{
            protocol.open();
            protocol.isArmed();
        }catch(IOException e){
            throw e;
        }finally{
            protocol.close();
        }
    }

    private synchronized void readTimeouts() throws IOException {
        try{
            protocol.open();
            timeouts = protocol.readTimeouts();
        }catch(IOException e){
            throw e;
        }finally{
            protocol.close();
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    final class Pinger implements Runnable {

        @Override
        public void run() {
            log.info("Start thread");
            // If this read fails, timeouts stays null and polling still starts.
            if (timeouts == null) {
                try {
                    readTimeouts();
                    log.info(timeouts);
                } catch (IOException e) {
                    log.error(e, e);
                }
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A failed round is logged and the loop carries on; the ten-second wait
                    // follows every round.
                    resetTimer();
                } catch (IOException e) {
                    log.error("Ошибка при сбросе таймера: ", e);
                }
                ThreadUtil.sleep(10000);
            }
            log.info("Stop thread");
        }
    }

}
