/*
 * Connects this printer on a serial port by probing four speeds, 9600, 19200, 38400 and 115200
 * baud, each with eight data bits, one stop bit and no parity. The same serial port is handed to
 * an IPI1120EApi_bd instance, which answers the model query during probing.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class IPI1120EPrinter_com extends SerialPrinterApi {

    public IPI1120EPrinter_com(SerialPort serialPort) {
        super(
                serialPort,
                new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
                },
                new IPI1120EApi_bd(serialPort),
                ru.torteza.hardware.device.DeviceType.IPI1120E
        );
    }

    @Override
    public ru.torteza.hardware.device.DeviceType look(boolean preferred)
            throws ru.torteza.hardware.api.NoSuchDeviceException {
        log.debug("");
        // Each parameter set is applied, the port opened and the model read; any exception skips
        // to the next set, and finally closes the port after every attempt, a match included.
        for (SerialParams params : serialParams.get(preferred)) {
            try {
                serialPort.putParams(params);
                open();
                String model = api.getModel();
                log.info("Model: " + model);
                if (model.matches("")) {
                    return null;
                } else {
                    close();
                }
            } catch (Exception ex) {
            } finally {
                close();
            }
        }
        // Reached only when no parameter set produced a matching model.
        throw new ru.torteza.hardware.api.NoSuchDeviceException("Найденный принтер не является Citizen PPU-232");
    }
}
