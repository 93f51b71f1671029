/*
 * Drives an Avangard 2 hardware watchdog over a serial port through Avangard2Protocol. The
 * constructor builds the protocol and the device info, then starts a pinger thread. About every
 * ten seconds the pinger opens the port, reads the counter and closes the port again. reset opens
 * the port, sends the reset command, waits five seconds, reads the mode and closes the port. ping
 * and reset are both synchronized on the device instance, so the pinger and a reset never use the
 * port at the same time.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Устройство "АВАНГАРД 2" Thread safe !!!
 */
public final class Avangard2Device extends EventDispatcher {

    private Avangard2Protocol protocol;
    private final Logger logger = Logger.getLogger("watchdog");
    private DeviceInfo info;

    /**
     * Устройство "АВАНГАРД 2"
     *
     * @param port
     */
    public Avangard2Device(SerialPort port) {
        // A null port fails here, before the protocol is built or the pinger thread is started.
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        this.protocol = new Avangard2Protocol(port, logger);
        this.info = new DeviceInfo(DeviceType.Avangard2);
        info.setVendor("Авангард");
        info.setPort(port.getName());
        // The pinger is a daemon thread, so it does not keep the JVM running at shutdown.
        Thread pinger = new Thread(new Pinger(), "Avangard2 pinger");
        pinger.setDaemon(true);
        pinger.start();
    }

    /**
     * Выполнить программный перезапуск
     *
     * @throws IOException
     */
    @Override
    public synchronized final void reset() throws IOException {
        try {
            protocol.open();
            protocol.readReset();
            try {
                // The mode is read five seconds after the reset command. If the thread is
                // interrupted during that wait, the interrupt flag is set again and readMode is
                // skipped.
                Thread.sleep(5000L);
                protocol.readMode();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing in finally releases the port even when a command throws, so the next ping
            // can open it again.
            protocol.close();
        }
    }

    /**
     * Поддержка работы аппаратного сторожевого таймера
     *
     * @throws IOException
     */
    private synchronized void ping() throws IOException {
        try {
            protocol.open();
            protocol.readCounter();
        } catch (IOException e) {
            throw e;
        } finally {
            protocol.close();
        }
    }

    /**
     * Получить информацию об устройстве
     */
    @Override
    public final DeviceInfo getDeviceInfo() {
        return info;
    }

    /**
     * Поддержка работы аппаратного сторожевого таймера
     */
    final class Pinger implements Runnable {

        private Avangard2Device device = Avangard2Device.this;

        private Pinger() {
        }

        /**
         * Поддержка работы аппаратного сторожевого таймера
         */
        @Override
        public final void run() {
            device.logger.info("Start thread");
            // The loop stops only when this thread's interrupt flag is set. A failed ping is
            // logged and the loop carries on, with a ten-second pause between attempts.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    device.logger.info("Ping watchdog");
                    device.ping();
                } catch (IOException ex) {
                    device.logger.error("Ошибка при сбросе таймера: ", ex);
                }
                ThreadUtil.sleep(10000L);
            }
            device.logger.info("Stop thread");
        }
    }
}
