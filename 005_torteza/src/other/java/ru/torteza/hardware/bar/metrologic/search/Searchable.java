/*
 * Probes a serial port by sending a fixed framed command and accepting the device only if exactly
 * one byte comes back, either 0x06 or 0x15. On a match it sends the same command again and returns
 * null; every other outcome throws NotFoundException. The port is closed whatever the result.
 * getSearchParams supplies the line settings to try, by priority.
 */
package ru.torteza.hardware.bar.metrologic.search;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable {

    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        try {
            port.open();
            // The short timeout keeps the readByte call below from waiting long on a silent port.
            port.setTimeout(100);
            port.write(new byte[]{0x02, '9', '9', '9', '9', '9', '9', 0x03});
            int res = port.readByte();
            // A matching byte followed by more bytes is rejected, as is any other byte.
            if ((res == 0x06 || res == 0x15) && port.avaliable() == 0) {
                port.write(new byte[]{0x02, '9', '9', '9', '9', '9', '9', 0x03});
                // A match returns null rather than a description object.
                return null;
            }
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // Runs on every path, including the successful return.
            port.close();
        }
        // Reached when the reply byte or the leftover count did not match.
        throw new NotFoundException("Not found");
    }

    /**
     * Priority 0 tries 9600 8N1 only, priority 1 tries four other rates at 8N1, and any other
     * priority tries nothing.
     */
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) {
            return new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
            };
        } else if (priority == 1) {
            return new SerialParams[]{
                    new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
            };
        }
        return NO_SERIAL_PARAMS;
    }

    public int getSearchOrder() {
        return 70;
    }

    public boolean canSearch(SerialPort port) {
        // Delegates to the base check with the argument 3.
        return canSearch(port, 3);
    }

    public String identity(SerialPort port) {
        return("n/a");
    }

}
