/*
 * Probes a serial port for the device. The connector is set to one attempt with a short pause and
 * timeout, the port is opened, and the type and serial number are requested. If both succeed, the
 * factory's description is returned; any IOException becomes NotFoundException, and the port is
 * closed either way. Only search priority 0 offers parameters: 9600 baud, seven data bits, even
 * parity and one stop bit.
 */
package ru.torteza.hardware.bvr.ebds;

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


    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        Api api = new Api(port, log);
        api.getConnector().setAttempts(1);
        api.getConnector().setAttemptsPause(3);
        api.getConnector().setAttemptsTimeout(400);
        try {
            api.open();
            api.getAccessorType();
            api.getAccessorSerialNumber();
            return Factory.DESCRIPTION;
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            api.close();
        }

    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even)};
        }
        return NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 49;
    }

    @Override
    public boolean canSearch(SerialPort sp) {
        return canSearch(sp, 3);
    }


}
