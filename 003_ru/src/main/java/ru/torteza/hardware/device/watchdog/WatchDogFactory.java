/*
 * Builds watchdog objects from a configured device type. create needs a non-null type and serial
 * port (otherwise it returns null), rejects types whose device class is not WatchDog, then picks
 * the implementation by type. The StragGSM and Software branches probe for attached GSM timer
 * hardware through detectGsm instead of using the given port. createState picks the
 * switch-to-channel map matching the type, and detectGsm tries two timer models in a fixed order.
 */
package ru.torteza.hardware.device.watchdog;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.alarm.AlarmChannels;
import ru.torteza.hardware.device.watchdog.alarm.AlarmWatchDog;
import ru.torteza.hardware.device.watchdog.avangard.Avangard2Device;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm11;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm12;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsmDevice;
import ru.torteza.hardware.device.watchdog.external.ExternalWatchdog;
import ru.torteza.hardware.device.watchdog.karat.Karat1Watchdog;
import ru.torteza.hardware.device.watchdog.karat.Karat2Watchdog;
import ru.torteza.hardware.device.watchdog.ldog.LDogWatchdog;
import ru.torteza.hardware.device.watchdog.online.OnlineWatchDog;
import ru.torteza.hardware.device.watchdog.osmp.OsmpWatchDog;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirWatchDog;
import ru.torteza.hardware.device.watchdog.simplerts.SimpleRtsWatchDog;
import ru.torteza.hardware.device.watchdog.keepalive.KeepAliveWatchDog;
import ru.torteza.hardware.device.watchdog.software.SoftwareWatchDog;
import ru.torteza.hardware.device.watchdog.vending.VendingWatchDog;
import ru.torteza.io.serial.SerialPort;

public final class WatchDogFactory {
    /**
     * Only Alarm and External receive the settings, and ExternalWatchdog gets no serial port. A
     * null result means a missing argument or a WatchDog-class type with no case below.
     */
    public static WatchDog create(final DeviceType type, final SerialPort serialPort, final WatchDogSettings settings) {
        WatchDog watchDog = null;
        if(type != null && serialPort != null) {
            // Any device class other than WatchDog throws IllegalArgumentException, while null
            // inputs only yield null.
            switch (type.getDeviceClass()) {
                case WatchDog:
                    switch (type) {
                        case Avangard:
                            watchDog = new VendingWatchDog(serialPort);
                            break;
                        case LDog:
                            watchDog = new LDogWatchdog(serialPort);
                            break;
                        case Alarm:
                            watchDog = new AlarmWatchDog(serialPort, settings);
                        break;
                        case Avangard2:
                            watchDog = new Avangard2Device(serialPort);
                            break;
                        case External:
                            watchDog = new ExternalWatchdog(settings);
                        break;
                        case Karat1:
                            watchDog = new Karat1Watchdog(serialPort);
                            break;
                        case Karat2:
                            watchDog = new Karat2Watchdog(serialPort);
                            break;
                        case Online:
                            watchDog = new OnlineWatchDog(serialPort);
                            break;
                        case Osmp:
                            watchDog = new OsmpWatchDog(serialPort);
                            break;
                        case Sapfir:
                            watchDog = new SapfirWatchDog(serialPort);
                            break;
                        case SimpleRTS:
                            watchDog = new SimpleRtsWatchDog(serialPort);
                            break;
                        case TorteZa:
                            watchDog = new KeepAliveWatchDog(serialPort);
                            break;
                        // The configured port is not used here; the result is null when neither
                        // GSM timer model answers.
                        case StragGSM:
                            watchDog = detectGsm();
                            break;
                        case Platix:
                            watchDog = new ru.torteza.hardware.device.watchdog.platix.PlatixWatchDog(serialPort);
                            break;
                        case Software:
                            // Software falls back to a SoftwareWatchDog on the port when detectGsm
                            // finds nothing, e.g. no 1.1 and no 1.2 unit gives the software
                            // watchdog.
                            watchDog = detectGsm();
                            if(watchDog == null)
                                watchDog = new SoftwareWatchDog(serialPort);
                            break;
                        default: break;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Неверно указан тип");
            }
        }
        return watchDog;
    }

    /**
     * Unlike create, a null type here throws NullPointerException at getDeviceClass. Alarm gets
     * AlarmChannels and every other WatchDog-class type a plain SwitchMap.
     */
    public static SwitchMap createState(final DeviceType type) {
        SwitchMap wds = null;
        switch (type.getDeviceClass()) {
            case WatchDog:
                switch (type) {
                    case Alarm:
                        wds = new AlarmChannels();
                        break;
                    default:
                        wds = new SwitchMap();
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException("Неверно указан тип");
        }
        return wds;
    }

    /**
     * Probes model 1.1 first and model 1.2 only after 1.1 throws NoSuchDeviceException; whichever
     * is found has its API wrapped in a StragGsmDevice. The outer catch of Throwable turns any
     * other failure, such as a class that cannot be loaded, into a logged error and a null result.
     */
    public static WatchDog detectGsm() {
        Logger log = Logger.getLogger("watchdog");
        WatchDog rv = null;
        try {
            try {
                StragGsm11 api = new StragGsm11();
                api.detectType(true);
                log.info("Таймер Страж GSM 1.1 найден");
                rv = new StragGsmDevice(api);
            } catch (NoSuchDeviceException e) {
                log.info("Таймер Страж GSM 1.1 не найден");

                try {
                    StragGsm12 api = new StragGsm12();
                    api.detectType(true);
                    log.info("Таймер Страж GSM 1.2 найден");
                    rv = new StragGsmDevice(api);
                } catch (NoSuchDeviceException e1) {
                    log.info("Таймер Страж GSM 1.2 не найден");
                }
            }
        } catch (Throwable t) {
            log.error("Не найдены необходимые библиотеки для StragGSM");
        }
        return rv;
    }
}
