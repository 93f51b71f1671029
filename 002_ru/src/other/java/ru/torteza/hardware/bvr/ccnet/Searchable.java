/*
 * Probes a serial port for a CCNET acceptor by opening an Api, sending a search request and
 * reporting the shared description when it answers. It also gives the serial settings to try at
 * each search priority.
 */
package ru.torteza.hardware.bvr.ccnet;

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
        super(45);
    }

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        // Any IOException from open or search means no device was found. The port is closed
        // whether or not one answers.
        Api api = new Api(port,log);
        api.configureForSearch();
        try {
            api.open();
            api.search();
            return Factory.DESCRIPTION;
        }catch(IOException ex){
            throw new NotFoundException("Not found", ex);
        }finally {
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority)
    {
        // Priority 0 tries 9600 baud and priority 1 tries 19200 baud, both 8 data bits, 1 stop bit
        // and no parity. Any other priority has no settings to try.
        switch(priority){
            case 0: return SERIAL_PARAMS_9600_8_1_N;
            case 1: return new SerialParams[]{
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)};
            default: return NO_SERIAL_PARAMS;
        }
    }

    @Override
    public boolean canSearch(SerialPort port)
    {
        return canSearch(port,1);
    }
}
