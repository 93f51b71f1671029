/*
 * Builds watchdog drivers and their descriptors from a DeviceType. The parameterised
 * createInstance switches on the concrete type and builds the matching driver around the given
 * serial port. Only the Alarm and External drivers receive the settings. For the Software type it
 * first calls the no-argument createInstance, which probes for a StragGsm 1.1 timer and then a 1.2
 * timer, and it falls back to a software watchdog on the port when neither answers.
 * createDescriptor pairs the Alarm type with its own descriptor and every other watchdog type with
 * the base one.
 */
package ru.torteza.hardware.device.watchdog;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.alarm.AlarmWatchDog;
import ru.torteza.hardware.device.watchdog.alarm.AlarmWatchDogDescriptor;
import ru.torteza.hardware.device.watchdog.avangard.AvangardWatchDog;
import ru.torteza.hardware.device.watchdog.avg2.AvgWatchDog;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm11Api;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsm12Api;
import ru.torteza.hardware.device.watchdog.ciberpay.StragGsmWatchDog;
import ru.torteza.hardware.device.watchdog.external.ExternalWatchDog;
import ru.torteza.hardware.device.watchdog.karat.Karat1WatchDog;
import ru.torteza.hardware.device.watchdog.karat.Karat2WatchDog;
import ru.torteza.hardware.device.watchdog.ldog.LDogWatchDog;
import ru.torteza.hardware.device.watchdog.online.OnlineWatchDog;
import ru.torteza.hardware.device.watchdog.osmp.OsmpWatchDog;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirWatchDog;
import ru.torteza.hardware.device.watchdog.simple.SimpleWathDog;
import ru.torteza.hardware.device.watchdog.torteza.TorteZaWatchDog;
import ru.torteza.hardware.device.watchdog.software.SoftwareWatchDog;
import ru.torteza.io.serial.SerialPort;

public class WatchDogFactory {

    /**
     * Returns a StragGsmWatchDog around the first StragGsm API whose look(true) succeeds, trying
     * 1.1 before 1.2. It returns null when both report NoSuchDeviceException.
     */
    public static WatchDog createInstance() {
        Logger log = Logger.getLogger("watchdog");
        try {
            StragGsm11Api api = new StragGsm11Api();
            api.look(true);
            log.info("Таймер Страж GSM 1.1 найден");
            return new StragGsmWatchDog(api);
        } catch (NoSuchDeviceException ex) {
            log.info("Таймер Страж GSM 1.1 не найден");
            try {
                StragGsm12Api api = new StragGsm12Api();
                api.look(true);
                log.info("Таймер Страж GSM 1.2 найден");
                return new StragGsmWatchDog(api);
            } catch (NoSuchDeviceException noSuchDeviceException) {
                log.info("Таймер Страж GSM 1.2 не найден");
                return null;
            }

        } catch (Throwable ex) {
            // This handler covers only the 1.1 attempt. A failure other than NoSuchDeviceException
            // from the 1.2 probe is thrown inside the catch block, so it reaches the caller.
            log.error("Не найдены необходимые библиотеки для StragGSM");
        }
        return null;
    }

    /**
     * Returns null when type or serialPort is null, even for External, which does not use the
     * port. Throws IllegalArgumentException when the type's device class is not WatchDog, and
     * returns null for a WatchDog type with no case below. Settings are not checked here, so a
     * null value reaches the Alarm and External constructors as is.
     */
    public static WatchDog createInstance(DeviceType type, SerialPort serialPort, WatchDogSettings settings) {
        if (type == null || serialPort == null) {
            return null;
        }

        WatchDog wd = null;
        switch (type.getDeviceClass()) {
            case WatchDog:
                switch (type) {
                    case Osmp:
                        wd = new OsmpWatchDog(serialPort);
                        break;
                    case Software:
                        // Detected StragGsm hardware wins. Only when detection yields null is the
                        // port wrapped in a SoftwareWatchDog, so the port goes unused if a
                        // StragGsm timer is found.
                        wd = createInstance();
                        if (wd == null) {
                            wd = new SoftwareWatchDog(serialPort);
                        }
                        break;
                    case SimpleRTS:
                        wd = new SimpleWathDog(serialPort);
                        break;
                    case TorteZa:
                        wd = new TorteZaWatchDog(serialPort);
                        break;
                    case Alarm:
                        wd = new AlarmWatchDog(serialPort, settings);
                        break;
                    case Avangard:
                        wd = new AvangardWatchDog(serialPort);
                        break;
                    case External:
                        wd = new ExternalWatchDog(settings);
                        break;
                    case Sapfir:
                        wd = new SapfirWatchDog(serialPort);
                        break;
                    case LDog:
                        wd = new LDogWatchDog(serialPort);
                        break;
                    case Karat1:
                        wd = new Karat1WatchDog(serialPort);
                        break;
                    case Karat2:
                        wd = new Karat2WatchDog(serialPort);
                        break;
                    case Avangard2:
                        wd = new AvgWatchDog(serialPort);
                        break;
                    case Online:
                        wd = new OnlineWatchDog(serialPort);
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException("Неверно указан тип");
        }
        return wd;
    }

    /**
     * Возвращает описатель по типу драйвера
     *
     * @param type идентификатор типа драйвера
     * @return экземпляр описателя драйвера
     */
    public static WatchDogDescriptor createDescriptor(DeviceType type) {
        // A null type fails with NullPointerException at getDeviceClass, and a non-watchdog type
        // throws IllegalArgumentException. Alarm gets AlarmWatchDogDescriptor, and every other
        // watchdog type gets the base WatchDogDescriptor.
        WatchDogDescriptor wds = null;
        switch (type.getDeviceClass()) {
            case WatchDog:
                switch (type) {
                    case Alarm:
                        wds = new AlarmWatchDogDescriptor();
                        break;
                    default:
                        wds = new WatchDogDescriptor();
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException("Неверно указан тип");
        }
        return wds;
    }

}
