/*
 * Checks whether a serial port has a matching acceptor. It makes one short attempt with
 * identification and then poll. The port's active country chooses between two driver descriptions.
 * Any IO failure becomes NotFoundException, and the API is closed in every case.
 */
package ru.torteza.hardware.bvr.id003;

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

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {

        Api api = new Api(port, log);
        // A single try with no pause and a 100 ms timeout keeps a probe on an empty port short.
        api.getConnector().setAttempts(1);
        api.getConnector().setAttemptPause(0);
        api.getConnector().setIoTimeout(100);

        try {

            api.open();
            api.identification();

            api.poll();

            // A nonzero active country selects the Tbv100 description; zero selects ID003.
            if (api.getActiveCountry() != 0)
                return Tbv100Factory.DESCRIPTION;

            return Id003Factory.DESCRIPTION;

        } catch (IOException ex) {
            throw new NotFoundException("Not found",ex);
        }finally {
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {

        // Priority 0 gives 9600 baud, 1 gives 19200 and 4 gives 38400, each with 8 data bits, even
        // parity and one stop bit. Any other priority gives no settings.
        if (priority==0)return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)};
        if (priority==1)return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even)};
        if (priority==4)return new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even)};
        return NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 55;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 3);
    }
}
