/*
 * MetroLogicApi detects a barcode scanner on a serial port by sending a fixed auto-detection frame
 * and waiting for an ACK or NAK reply. Its baud rates are split by a Boolean key: true holds 9600,
 * and false holds 4800, 19200, 57600 and 38400. look tries only the group that matches its
 * preferred argument. Its progress and failures go to the "barcode" log4j logger.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

/**
 * Device search algorithm:
 * open the serial port with each set of parameters;
 * send the scanner auto detection command;
 * wait for ACK(06) or NAK(21) with no further data pending;
 * send the scanner auto detection command again.
 */
public class MetroLogicApi implements SerialDeviceApi {
    private final SerialPort port;
    private final Map<Boolean, SerialParams[]> serialParams;
    private final Logger log;

    public MetroLogicApi(SerialPort port) {
        this.port = port;

        serialParams = new HashMap<Boolean, SerialParams[]>();
        // The preferred group is keyed by true, so look(true) probes only 9600.
        serialParams.put(true, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
        serialParams.put(false, new SerialParams[]{new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
        });

        log = Logger.getLogger("barcode");
        // With additivity off, "barcode" messages reach only this logger's own appenders and not
        // those of parent loggers.
        log.setAdditivity(false);
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // The preferred group is passed first, so any merged list that keeps order tries 9600
        // before the other rates.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams params : serialParams.get(preferred))
            try {
                log.info(port.getName() + " search metrologic scanner: " + params);

                port.putParams(params);
                port.open();
                // The frame is STX, six '9' characters and ETX.
                port.write(new byte[]{0x2, '9', '9', '9', '9', '9', '9', 0x03});

                int res = port.readByte();
                // The reply counts only if it is ACK (6) or NAK (21) and nothing more is waiting.
                // Any other byte, or extra data, closes the port and moves on to the next rate.
                if (res == 6 || res == 21)
                    if (port.avaliable() == 0) {
                        // After a valid reply the same frame is sent again before returning; the
                        // finally block still closes the port afterwards.
                        port.write(new byte[]{0x2, '9', '9', '9', '9', '9', '9', 0x03});
                        return null;
                    }
                port.close();
            } catch (Exception ex) {
                // A failure at one rate is only logged, and the loop goes on to the next rate.
                log.error(port.getName() + " Not found");
            } finally {
                port.close();

            }
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MetrologicScanner;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }
}
