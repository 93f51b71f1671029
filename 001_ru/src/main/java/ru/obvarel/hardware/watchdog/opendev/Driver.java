/*
 * Drives one serial watchdog device. connect opens the port through DeviceProtocol, logs the
 * firmware and parameters, rewrites the parameters when the check below fails, then publishes
 * device info and state code 0. onIdle sends the update command, and reset closes the port.
 */
package ru.obvarel.hardware.watchdog.opendev;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.obvarel.hardware.watchdog.AbstractWatchDogDriver;
import ru.torteza.io.serial.SerialPort;

public class Driver extends AbstractWatchDogDriver {
    private static final Logger LOGGER = LoggerFactory.getLogger(Driver.class);

    private final SerialPort port;
    private final DeviceProtocol protocol;

    public Driver(SerialPort port) {
        super(Factory.DESCRIPTION.getType(), "1.0.0");
        this.port = port;
        protocol = new DeviceProtocol(port, LOGGER);
    }

    @Override
    protected void connect() throws IOException {
        protocol.open();
        String firmware = protocol.readFirmware();
        LOGGER.info("Firmware: {}", firmware);
        DeviceParams params = protocol.readParams();
        LOGGER.info("Params: {}", params);
        if (params.getExtraParam() == 0 || params.getTimeout() < 10) {
            // Доп. параметр отключен или таймаут таким маленькми, что придется часто слать обновления
            // Изменяем их и шлем.
            // Не проверяем значения остальных
            DeviceParams newParams = new DeviceParams(12, params.getParam2(), params.getParam3(), params.getParam4(),
                    params.getParam5(), params.getParam6(), params.getParam7(), 2, params.getParam9(), params.getParam10());
            // Only the first value (set to 12) and the eighth (set to 2) change; the other eight
            // are copied from what the device reported.
            LOGGER.info("Change params to: {}", newParams);
            // The parameters echoed back are not inspected here; only a wrong echo, raised as
            // IOException, stops connect.
            protocol.writeParams(newParams);
        }
        DeviceInfo info = new DeviceInfo((short) 5, Factory.DESCRIPTION.getType());
        info.setFirmware(firmware);
        info.setPort(port.asStr());
        updateInfo(info);
        // Reached only after every step above succeeds; any IOException earlier leaves the state
        // code untouched.
        setStateCode(0);
    }

    @Override
    protected void reset() {
        protocol.close();
    }

    @Override
    protected void onIdle() throws IOException {
        protocol.sendUpdate();
    }
}
