/*
 * Probes a serial port for the metrologic scanner. _search opens the port and sends a fixed framed
 * command. It accepts the port only if exactly one byte comes back and that byte is ACK or NAK.
 * getSearchParams lists the line settings to try: 9600 8N1 first, then four other rates at the
 * next priority.
 */
package ru.torteza.hardware.bar.metrologic;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

class Searchable extends BaseSearchable {

    public Searchable() {
        super(70, 3);
    }

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        try {
            port.open();
            // Limits how long readByte waits for the reply.
            port.setTimeout(100);
            // STX "999999" ETX probe; the device answers with a single ACK or NAK
            port.write((byte) 0x02, (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) 0x03);
            int res = port.readByte();
            // 6 and 21 are ASCII ACK and NAK; any further pending byte rejects the port.
            if ((res == 6 || res == 21) && port.avaliable() == 0) {
                port.write((byte) 0x02, (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) 0x03);
                // Null is the success result here; every other path throws NotFoundException.
                return null;
            }
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // Runs on success and on failure, so the probe never leaves the port open.
            port.close();
        }
        throw new NotFoundException("Not found");
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 1) {
            return new SerialParams[]{
                        new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
                    };
        } else {
            // Priorities above 1, and negative ones, have nothing left to try.
            return NO_SERIAL_PARAMS;
        }
    }
}
