/*
 * Hands watchdog and modem control to the operating-system layer through OsApi rather than talking
 * to hardware itself. Construction starts a daemon thread that waits ten seconds and then
 * initialises the watchdog with the configured PC reset timeout. resetModem asks OsApi to reboot
 * the modem on the configured channel. A null timeout or channel value becomes an empty string
 * argument.
 */
package ru.torteza.hardware.device.watchdog.external;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.system.util.os.OsException;

public class ExternalWatchDog extends BaseWatchDog {

    private final Logger log = Logger.getLogger("watchdog");
    private final WatchDogSettings settings;

    public ExternalWatchDog(WatchDogSettings settings) {
        this.settings = settings;
        // Initialisation runs off the caller's thread so the constructor returns at once, and as a
        // daemon the thread does not keep the JVM alive.
        Thread th = new Thread(new Init(), "ExternalWatchdogInit");
        th.setDaemon(true);
        th.start();
    }

    @Override
    public void resetModem() throws IOException {
        try {
            log.info("Параметры таймера: " + settings);
            if (settings == null)
                OsApi.getInstance().rebootModem("");
            else
                OsApi.getInstance().rebootModem("" + (settings.getModemChannel() != null ? settings.getModemChannel() : ""));
            log.info("Перезагрузка модема выполнена успешно");
        } catch (OsException ex) {
            log.error("Ошибка при перезагрузке модема", ex);
            // The OsException is logged and rewrapped so callers only ever see IOException from
            // this method.
            throw new IOException("Ошибка при перезагрузке модема", ex);
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return new DeviceInfo(DeviceType.External);
    }

    private class Init implements Runnable {
        @Override
        public void run() {
            // The ten-second delay comes before any OsApi call. Failures are only logged, so the
            // constructor's caller never learns whether initialisation succeeded.
            ThreadUtil.sleep(10_000L);
            log.info("Инициализирую устройство");
            try {
                OsApi.getInstance().initWatchdog("" + (settings.getPcResetTimeout() != null ? settings.getPcResetTimeout() : ""));
                log.info("Успех");
            } catch (Exception ex) {
                log.error("Ошибка при инициализации", ex);
            }
        }
    }
}
