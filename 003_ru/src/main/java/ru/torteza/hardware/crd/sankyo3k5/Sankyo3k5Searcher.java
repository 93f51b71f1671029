/*
 * Probes a serial port for this card reader. detect opens a ReaderProtocol on the port, calls
 * initialize and then setMode(0x33), and returns Factory.DESCRIPTION only if all of these succeed;
 * any IOException is rethrown as NotFoundException. getParams gives the serial settings to try for
 * each priority tier: tier 0 tries 115200 and 38400 baud, tier 1 tries 19200, and tier 2 tries
 * 9600 and 4800, all with 8 data bits, one stop bit and even parity.
 */
package ru.torteza.hardware.crd.sankyo3k5;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class Sankyo3k5Searcher extends SearcherBase {

    /**
     * Определяет устройство на порту
     */
    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        // A failed open is turned into NotFoundException before the try-finally block, so close is
        // only reached for a protocol that opened.
        ReaderProtocol api = new ReaderProtocol(port, logger);
        try {
            api.open();
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        }
        try {
            api.initialize();
            api.setMode(0x33);
            // Если бросилось исключение, то устройства на порту нет,
            // NotFoundException пробрасывается дальше
            return Factory.DESCRIPTION;
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // Runs on success and on failure, so the protocol is closed whatever detect returns or
            // throws.
            api.close();
        }
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        if (priority == 0)
        {
            return new SerialParams[]{new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even)};
        } else if (priority == 1)
        {
            return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even)};
        } else if (priority == 2)
        {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.Even)};
        }
        // Any other priority, such as 3 or -1, gets EMPTY_PORTS, so no settings are tried for it.
        return EMPTY_PORTS;
    }

    // приоритет
    @Override
    public final int getPriority() {
        return 50;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 1);
    }

    @Override
    public final String getIdentity() {
        return null;
    }

}
