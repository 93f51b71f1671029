/*
 * Probes a serial port for an EBDS device. With one short attempt it opens the port, asks for the
 * accessor type and serial number, turns any IOException into NotFoundException and closes the
 * port on every path. Only priority 0 offers a port setting, 9600 baud with 7 data bits, even
 * parity and 1 stop bit.
 */
package ru.torteza.hardware.bvr.ebds.search;

import java.io.IOException;

import ru.torteza.hardware.bvr.ebds.Api;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable{
    
    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        Api api=new Api(port, log);
        // One attempt with a 400 ms timeout keeps the probe of a silent port short.
        api.getConnector().setAttempts(1);
        api.getConnector().setAttemptsPause(3);
        api.getConnector().setAttemptsTimeout(400);
        try{
            api.open();
            api.getAccessorType();
            api.getAccessorSerialNumber();
            // When both answers arrive, this returns null instead of a device description.
            return null;
        } catch (IOException ex){
            throw new NotFoundException("Not found", ex);
        } finally {
            api.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        return priority==0 ?  new SerialParams[]{new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even)} : NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 49;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 3);
    }

    @Override
    public String identity(SerialPort port) {
        return "n/a";
    }
    
}
