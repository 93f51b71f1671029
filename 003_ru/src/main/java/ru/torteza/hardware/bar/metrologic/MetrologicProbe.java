/*
 * Detects a Metrologic scanner on a serial port by sending a fixed framed command and checking for
 * a one-byte acknowledgement. It also tells the search which serial settings to try at each
 * priority. detect opens and closes the port itself in every outcome and reports absence through
 * NotFoundException.
 */
package ru.torteza.hardware.bar.metrologic;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class MetrologicProbe extends SearcherBase {

    public MetrologicProbe() {
        super(70, 3);
    }
    
    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        try {
            port.open();
            port.setTimeout(100);
            // STX "999999" ETX, ожидаем ACK (6) или NAK (21)
            port.write((byte) 2, (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) 3);
            final int res = port.readByte();
            // Only a lone ACK or NAK counts; any extra byte waiting rejects the reply. On a match
            // the frame is sent once more and null is returned.
            if (( res == 6 || res == 21 ) && port.avaliable() == 0) {
                port.write((byte) 2, (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) '9', (byte) 3);
                return null;
            }
        } catch (IOException ex) {
            // Read or write failures become NotFoundException, with the cause attached.
            throw  new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
        throw new NotFoundException("Not found");
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        // Priority 0 tries 9600 8N1 alone, and priority 1 tries four other rates in the listed
        // order; any other priority gets none.
        if (priority == 0) {
            return new SerialParams[]{
                new SerialParams(9600,   DataBits.Eight, StopBits.One, Parity.None)
            };
        } else if (priority == 1) {
            return new SerialParams[]{
                new SerialParams( 4800,  DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200,  DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600,  DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400,  DataBits.Eight, StopBits.One, Parity.None)
            };
        } else {
            return EMPTY_PORTS;
        }
    }

    
    
}
