/*
 * Probes one serial port for the coin acceptor. A connection is opened with timing parameters (1,
 * 200), and the device is accepted if destination search fails or the category text names a coin
 * acceptor. Any IOException becomes a NotFoundException. The api is closed in every case, so the
 * port is released for the next probe.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hdw.proto.cctalk.cvr.CoinAcceptorApi;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

class Searchable extends BaseSearchable {

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        CoinAcceptorApi api = new CoinAcceptorApi(port, 2, log);
        api.getConnection().setParams(1, 200);
        try {
            api.open();
            if (api.searchDestination()) {
                log.info("Read cat");
                String cat = api.requestEquipmentCategoryId().toLowerCase();
                log.info("Cat: " + cat);
                // The match ignores case, because the category was lower-cased. For example, "Coin
                // Acceptor" becomes "coin acceptor" and matches both parts.
                if (cat.contains("coin") && cat.contains("acce")) {
                    return Factory.DESCRIPTION;                       
                } else {
                    throw new NotFoundException("Wrong device category: " + cat);
                }       
            } else {
                // destination search failed: assume the default category address
                log.info("Found on def category");
                return Factory.DESCRIPTION;
            }
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        // Only priority 0 yields settings (9600 baud, 8 data bits, 1 stop bit, no parity); every
        // other priority returns no parameters.
        if (priority == 0) {
            return new SerialParams[] {new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        }
        return NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 49;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        // Delegates to the base check with the value 3.
        return canSearch(port, 3);
    }

}
