/*
 * Restarts a modem from software: it drops all PPP connections, opens and initializes the modem on
 * the given serial port, reads its vendor and passes the OS controller a power-off request built
 * for that vendor. The constructor sets up the AT modem, the fixed device record and the
 * connection manager. reset retries the whole sequence up to seven times, with a random pause
 * after each failed attempt.
 */
package ru.torteza.hardware.device.watchdog.software;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.at.AtModem;
import ru.torteza.hardware.device.modem.init.ModemInitializer;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.system.util.os.OsController;

public final class SoftwareWatchDog extends EventDispatcher {

    private AtModem modem;
    private DeviceInfo deviceInfo;
    private Logger logger;
    private ConnectionManager connectionManager;
    private SerialPort serialPort;

    public SoftwareWatchDog(SerialPort serialPort) {
        // A null port is rejected because the modem, the device record's port and the reboot
        // command all read it.
        if (serialPort == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.modem = new AtModem(serialPort);
        this.deviceInfo = new DeviceInfo(DeviceType.Software);
        deviceInfo.setModel("SoftwareWatchDog");
        deviceInfo.setPort(serialPort.getName());
        this.serialPort = serialPort;
        this.logger = Logger.getLogger("watchdog");
        this.connectionManager = ManagerFactory.getInstance().getManager();
        logger.info("Created SoftwareWatchDog");
    }

    @Override
    public final void reset() throws IOException {
        logger.info("Пытаюсь программно перезагрузить модем");
        // Holding the manager's monitor makes other code synchronized on the same instance wait
        // until every attempt here has ended.
        synchronized (connectionManager) {
            // The loop makes at most seven attempts, and the first one that reaches the reboot
            // command leaves it.
            for (int i = 0; i < 7; i++) {
                try {
                    String portName;
                    logger.info("Пытаюсь остановить ppp соединение");
                    Logger.getLogger("ppp").info("Пытаюсь остановить ppp соединение");
                    OperationResult result = connectionManager.disconnectAll();
                    logger.info("Результат останова: " + result);
                    Logger.getLogger("ppp").info("Результат останова: " + result);

                    logger.info("Открываю порт модема: ");
                    modem.open();
                    ModemInitializer init = new ModemInitializer(modem);
                    init.initialize();
                    logger.info("Get modem vendor");
                    String vendor;

                    try {
                        vendor = modem.getManufacturer();
                        logger.info("vendor: " + vendor + ", turn off gprs module");
                    } catch (ModemException e) {
                        // If the vendor can't be read, the reboot still goes ahead with an empty
                        // vendor string.
                        vendor = "";
                    }
                    portName = serialPort.getName();
                    // The argument is one string: the port name, a space, then the vendor's
                    // power-off request.
                    OsController.getInstance().rebootModem(portName + " " + ModemHelper.getPowerOffRequest(vendor));
                    logger.info("Команды по перезагрузке модема успешно выполнены");
                    break;
                } catch (Exception ex) {
                    logger.error("Ошибка при перезагрузке модема", ex);
                } finally {
                    // This runs on success, failure and break alike, so the port is not left open
                    // between attempts or after the loop.
                    modem.close();
                }
                // Случайная пауза перед следующей попыткой
                try {
                    // The pause is 0 to 1999 ms and happens only after a failure, since a success
                    // breaks out above.
                    Thread.sleep(new Random().nextInt(2000));
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag and leaving the loop abandons the remaining
                    // attempts.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        logger.info("Процедура программной перезагрузки модема выполнена");
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

}
