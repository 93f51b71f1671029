/*
 * Controls a watchdog and a modem through OsController rather than through a device port. The
 * constructor starts a daemon thread that waits ten seconds and then initialises the OS watchdog
 * with the PC reset timeout from the settings. reset reboots the modem on the channel given in the
 * settings. reset accepts null settings and passes an empty channel. With null settings the
 * initializer fails and only logs the error.
 */
package ru.torteza.hardware.device.watchdog.external;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.os.OsController;
import ru.torteza.system.util.os.OsException;

/**
 * Внешний сторожевой таймер, управляемый средствами ОС.
 */
public final class ExternalWatchdog extends EventDispatcher {

    private final Logger logger = Logger.getLogger("watchdog");
    private final WatchDogSettings settings;

    /**
     * Инициализация компонента
     * 
     * @param settings настройки таймера
     */
    public ExternalWatchdog(WatchDogSettings settings) {
    	this.settings = settings;
    	// Initialisation runs on its own thread, so the constructor returns at once and the
    	// ten-second wait does not block the caller.
    	Thread t = new Thread(new Initializer(), "ExternalWatchdogInit");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Перезапуск модема
     * 
     * @throws IOException
     */
    @Override
    public final void reset() throws IOException {
        try {
            logger.info("Параметры таймера: " + settings);
            if (settings == null) {
            	OsController.getInstance().rebootModem("");
            } else {
            	// A null channel is sent as an empty string. Otherwise concatenation passes the
            	// channel's string form; for example, 2 becomes "2".
            	OsController.getInstance().rebootModem("" + (settings.getModemChannel() != null ? settings.getModemChannel() : ""));
            }
            logger.info("Перезагрузка модема выполнена успешно");
        } catch (OsException ex) {
            // A failed modem reboot reaches the caller as an IOException.
            logger.error("Ошибка при перезагрузке модема", ex);
            throw new IOException("Ошибка при перезагрузке модема", ex);
        }
    }
    
    @Override
    public final DeviceInfo getDeviceInfo() {
		// Returns a new DeviceInfo on each call, with only the External type set.
		return new DeviceInfo(DeviceType.External);
    }

    /**
     * Инициализация таймера асинхронная
     */
    final class Initializer implements Runnable {

        private ExternalWatchdog owner = ExternalWatchdog.this;

        private Initializer() {
        }

        @Override
        public final void run() {
        	// The ten-second pause comes before any OS call, so initialisation starts about ten
        	// seconds after construction.
        	ThreadUtil.sleep(10000L);
        	owner.logger.info("Инициализирую устройство");

            try {
            	// A null timeout is sent as an empty string. Any exception, including one caused
            	// by null settings, is only logged, and initialisation is not retried.
            	OsController.getInstance().initWatchdog("" + (owner.settings.getPcResetTimeout() != null ? owner.settings.getPcResetTimeout() : ""));
            	owner.logger.info("Успех");
            } catch (Exception ex) {
            	owner.logger.error("Ошибка при инициализации", ex);
            }
        }
    }
}
