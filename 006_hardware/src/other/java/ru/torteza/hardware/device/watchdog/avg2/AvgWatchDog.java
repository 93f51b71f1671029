/*
 * Keeps a hardware watchdog board from rebooting the machine by pinging it every 10 seconds from a
 * background thread, and power-cycles the modem on request. The constructor builds the Avg2Api and
 * device info, then starts the pinger thread at once. resetModem and resetTimer are both
 * synchronized on this instance, so a ping and a modem reset never share the port at the same
 * time; each opens the port, sends its commands and closes the port in finally.
 */
package ru.torteza.hardware.device.watchdog.avg2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Аппаратный сторожевой таймер.
 *
 * Сброс модема:
 * - выключить модем
 * - подождать 5 секунд
 * - включить модем
 */
public class AvgWatchDog extends BaseWatchDog {

    private Avg2Api api;
    private final Logger log = Logger.getLogger("watchdog");
    private DeviceInfo info;

    public AvgWatchDog(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        api = new Avg2Api(port, log);
        info = new DeviceInfo(DeviceType.Avangard2);
        info.setVendor("Авангард");
        info.setPort(port.getName());
        // The thread is a daemon, so it does not keep the JVM running, and it starts before the
        // constructor returns.
        Thread th = new Thread(new WatchDogThread(), "AvgWatchDogPinger");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public synchronized void resetModem() throws IOException {
        try {
            api.open();
            api.modemPowerOff();
            try {
                // If interrupted during this 5000 ms pause, modemPowerOn is skipped and the
                // interrupt flag is restored, but the port is still closed.
                Thread.sleep(5000);
                api.modemPowerOn();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    private synchronized void resetTimer() throws IOException {
        try {
            api.open();
            api.pingPc();
        } catch (IOException e) {
            throw e;
        } finally {
            api.close();
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    private class WatchDogThread implements Runnable {
        @Override
        public void run() {
            log.info("Start thread");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    log.info("Ping watchdog");
                    resetTimer();
                } catch (IOException ex) {
                    log.error("Ошибка при сбросе таймера: ", ex);
                }
                // A ping error is only logged, and the 10000 ms wait follows either way.
                ThreadUtil.sleep(10000);
            }
            log.info("Stop thread");
        }
    }


}
