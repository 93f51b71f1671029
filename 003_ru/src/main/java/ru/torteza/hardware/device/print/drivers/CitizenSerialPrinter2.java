/*
 * Serial connection for a printer driven by BarcodePrinter over the same serial port, offering
 * four 8N1 speeds from 9600 to 115200. detectType goes through the parameter sets that portParams
 * gives for the preferred flag. For each set it applies the settings, opens the port and asks the
 * driver for its model, and it closes the port again in every case.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class CitizenSerialPrinter2 extends SerialPrinterDevice {

    public CitizenSerialPrinter2(SerialPort serialPort) {
        super(serialPort,
                new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
                },
                new BarcodePrinter(serialPort), DeviceType.IPI1120E);
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        logger.debug("");
        String model;
        for (SerialParams params : portParams.get(preferred)) {
            try {
                serialPort.putParams(params);
                open();
                model = printerApi.getModel();
                logger.info("Model: " + model);
                // Only a model that matches the empty pattern returns null; any other model, or an
                // exception from opening, moves on to the next settings. Because the driver's
                // getModel falls back to "Generic" on read errors, a silent printer reaches this
                // check rather than the catch. When every set has been tried,
                // NoSuchDeviceException is thrown.
                if (model.matches(""))
                    return null;
            } catch (Exception e) {
                //пробуем следующие параметры порта
            } finally {
                close();
            }
        }
        throw new NoSuchDeviceException("Найденный принтер не является Citizen PPU-232");
    }
}
