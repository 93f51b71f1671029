/*
 * Search strategy for a stub device that is never detected on a port, because _search always
 * throws NotFoundException. It offers one serial setting (115200 baud, eight data bits, one stop
 * bit, no parity) at priority 0, sorts at search order 50, and gives no identity.
 */
package ru.torteza.hardware.crd.stub.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Класс поиска для устройства-заглушки
 */
public class Searchable extends BaseSearchable {


    /**
     * Заглушка: устройство на порту не определяется
     */
    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        throw new NotFoundException("Stub is not detected on a port");
    }


    @Override
    public SerialParams[] getSearchParams(int priority) {
        switch (priority) {
            case 0:
                return new SerialParams[]{
                        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
                };

        }
        // Any priority other than 0 falls through to null rather than an empty array.
        return null;
    }


    @Override
    public int getSearchOrder() {
        return 50;
    }

    @Override
    public boolean canSearch(SerialPort serialPort) {
        return canSearch(serialPort, 1);
    }

    @Override
    public String identity(SerialPort serialPort) {
        return null;
    }

}
