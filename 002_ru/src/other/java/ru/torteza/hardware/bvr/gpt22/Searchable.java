/*
 * Checks whether a GPT acceptor answers on a port. It builds an Api in search configuration, opens
 * it, resets the device and requests one status. Any exception becomes a NotFoundException, and
 * the Api is closed on both paths. Serial parameters (9600 baud, 8 data bits, 1 stop bit, even
 * parity) are offered only for search id 0.
 */
package ru.torteza.hardware.bvr.gpt22;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

class Searchable extends BaseSearchable {

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        Api api = new Api(port, log);
        api.configureForSearch();
        try {
            api.open();
            api.reset();
            api.requestStatus();
            return Factory.DESCRIPTION;
        } catch (Exception ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int searchId) {
        // Other search ids get no parameter sets, so only the first search pass tries this device.
        return (searchId == 0) ? SERIAL_PARAMS_9600_8_1_E : NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 0x31;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 0x01);
    }
}
