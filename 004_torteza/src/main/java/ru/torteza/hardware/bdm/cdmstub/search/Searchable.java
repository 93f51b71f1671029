/*
 * Serial port probe that matches only the port named COM1 or /dev/ttyS0, returning null for a
 * match and throwing NotFoundException for any other port.
 */
package ru.torteza.hardware.bdm.cdmstub.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable
{
    
    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException
    {
        if("COM1".equals(port.getName()) ||
                "/dev/ttyS0".equals(port.getName()))
            return null;
        throw new NotFoundException("Stub detected only on COM1 or /dev/ttyS0");
    }

    @Override
    public int getSearchOrder()
    {
        // Fixed rank of 100 that the search uses to order this probe against the others.
        return 100;
    }

    @Override
    public String identity(SerialPort port)
    {
        // Nothing is read from the port, so every port gets the same identity text.
        return "n/a";
    }

    @Override
    public SerialParams[] getSearchParams(int priority)
    {
        // Only priority 0 offers a parameter set, 9600 baud with 8 data bits, 1 stop bit and no
        // parity; every other priority gets NO_SERIAL_PARAMS.
        if(priority == 0)
        {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        }
        return NO_SERIAL_PARAMS;
    }
    
}
