/*
 * Probes a serial port for a CCNET device. _search builds a CCNET Api limited to one attempt with
 * no delay between attempts, then opens the port and runs the search exchange. Any IOException
 * becomes NotFoundException, and the port is closed in every case. getSearchParams offers 9600
 * baud 8N1 for priority 0, 19200 baud 8N1 for priority 1 and nothing for any other priority.
 */
package ru.torteza.hardware.bvr.ccnet.search;

import java.io.IOException;

import ru.torteza.hardware.bvr.ccnet.Api;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Поиск CCNET
 */
public class Searchable extends BaseSearchable {
    @Override
    protected DeviceDescription _search(SerialPort com) throws NotFoundException {
        Api api = new Api(com, log);
        // One attempt with a zero attempt timeout makes a silent or foreign port fail after a
        // single exchange instead of waiting through retries.
        api.getConnector().setAttempts(1);
        api.getConnector().setAttemptsTimeout(0);
        try {
            api.open();
            api.search();
            // Success is signalled only by returning without an exception; null is returned
            // instead of a DeviceDescription.
            return null;
        } catch (IOException ex){
            throw new NotFoundException("Not found", ex);
        } finally {
            // Runs after success and after NotFoundException alike, so the port opened above is
            // always released.
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        switch (priority) {
            case 0: return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
            case 1: return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)};
            default: return NO_SERIAL_PARAMS;
        }
    }

    @Override
    public int getSearchOrder() {
        return 45;
    }

    @Override
    public boolean canSearch(SerialPort com) {
        // Delegates to the base-class overload with 1 as the second argument.
        return canSearch(com, 1);
    }

    @Override
    public String identity(SerialPort com) {
        return "n/a";
    }
}
