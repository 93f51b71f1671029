/*
 * Drives an OSMP watchdog. The constructor opens the port once to read the model name, falling
 * back to "ОСМП" on any error, then starts a daemon pinger thread. The pinger waits two minutes,
 * calls startTimer, then calls setPeriod every 10 seconds until interrupted, and finally calls
 * stopTimer. Each of these and reset is synchronized on the watchdog instance and opens the port,
 * sends one query and closes it again. That way the pinger and external reset calls never hold the
 * port at the same moment. The queries sent are command 0x03 (interval), 0x05 (counter), 0x04
 * (mode) and 0x02 (timeout).
 */
package ru.torteza.hardware.device.watchdog.osmp;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class OsmpWatchDog extends EventDispatcher {

    private Logger log = Logger.getLogger("watchdog");

    private OsmpConnection con;
    private DeviceInfo info;

    public OsmpWatchDog(SerialPort port) {
        super();
        // log4j returns the same Logger for the name "watchdog", so this also stops
        // PlatixConnection's messages from reaching parent appenders.
        this.log.setAdditivity(false);
        this.con = new OsmpConnection(port);
        this.info = new DeviceInfo(DeviceType.Osmp);
        info.setVendor("ОСМП");
        info.setPort(port.getName());
        // The port is closed in finally so that the pinger, and later reset calls, can open it
        // again.
        try {
            // открываем порт
            con.open();
            // Считываем имя
            String modelName = con.readName();
            info.setModel(modelName);
            log.info("Получено имя таймера: " + info.getModel());
        } catch (Exception e) {
            log.error("Ошибка при запросе названия: ", e);
            info.setModel("ОСМП");
        } finally {
            con.close();
        }
        // запускаем поток опроса устройства
        Thread pinger = new Thread(new Pinger(), "OsmpWatchDogPinger");
        pinger.setDaemon(true);
        pinger.start();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public final synchronized void reset() throws IOException {
        // Sends command 0x02. An IOException is rethrown only after the port is closed; runtime
        // exceptions propagate the same way.
        try {
            // открываем порт
            con.open();
            // Считываем таймаут
            int timeout = con.readTimeout();
        } catch (IOException e) {
            throw e;
        } finally {
            // закрываем порт
            con.close();
        }
    }

    /**
     * Запускает таймер
     */
    private synchronized void startTimer() throws IOException {
        try {
            con.open();
            // читаем интервал
            int interval = con.readInterval();
        } catch (IOException e) {
            throw e;
        } finally {
            con.close();
        }
    }

    /**
     * Останавливает таймер
     */
    private synchronized void stopTimer() {
        // Catches every exception because it runs from the pinger's finally block, where a throw
        // would replace the original failure; only the message text is logged.
        try {
            // захват COM-порта для работы
            con.open();
            // читаем режим
            int mode = con.readMode();
        } catch (Exception e) {
            log.error("Ошибка при остановке таймера: " + e.getMessage());
        } finally {
            // отпускаем COM-порт
            con.close();
        }
    }

    /**
     * Сброс счетчика таймера
     */
    private synchronized void setPeriod() throws IOException {
        try {
            // открываем порт
            con.open();
            // читаем счетчик
            int counter = con.readCounter();
        } catch (IOException e) {
            throw e;
        } finally {
            // закрываем порт
            con.close();
        }
    }

    /**
     * Пингует устройство
     */
    final class Pinger implements Runnable {

        @Override
        public final void run() {
            log.info("Start thread");
            try {
                // пауза перед запуском таймера
                ThreadUtil.sleep(120000);
                // запускаем таймер
                startTimer();
                // The loop ends only when the thread's interrupt flag is set. A failed setPeriod
                // is logged and retried after the next 10-second pause.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        setPeriod();
                    } catch (IOException e) {
                        log.error("Ошибка при сбросе таймера: ", e);
                    }
                    // ожидание перед следующим сбросом таймера
                    ThreadUtil.sleep(10000);
                }
            } catch (IOException e) {
                // If startTimer fails, the loop is skipped entirely, but stopTimer in finally
                // still runs.
                log.error("Ошибка при запуске таймера", e);
            } finally {
                stopTimer();
            }
            log.info("Stop thread");
        }
    }
}
