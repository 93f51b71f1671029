/*
 * Probes a serial port for a coin acceptor. It opens the connection, runs searchDestination and,
 * if that succeeds, requires the reported equipment category to contain both "coin" and "acce",
 * ignoring case. A wrong category or any IOException becomes a NotFoundException, and the
 * connection is closed in every case.
 */
package ru.torteza.hardware.cvr.cctalk.search;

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

public class Searchable extends BaseSearchable {
    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        CoinAcceptorApi api = new CoinAcceptorApi(port,2,log);
        api.getConnection().setParams(1, 200);
        try {
            api.open();
            if (api.searchDestination()) {
                String cat=api.requestEquipmentCategoryId();
                String catl=cat.toLowerCase();
                // Case-insensitive substring test: a category of "Coin Acceptor" lowercases to
                // "coin acceptor", which contains both parts.
                if (catl.contains("coin") && catl.contains("acce")){
                    //found
                } else {
                    throw new NotFoundException("Wrong device category: "+cat);
                }
            }
            return null;
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // Runs on success and on failure, so the port is never left open by a probe.
            api.close();
        }
    }

    public SerialParams[] getSearchParams(int priority) {
        // Only priority 0 offers a setting, 9600 baud with 8 data bits, 1 stop bit and no parity;
        // every other priority offers none.
        if (priority==0) return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        return NO_SERIAL_PARAMS;
    }
    public int getSearchOrder()  {
        return 49;
    }
    public boolean canSearch(SerialPort port){
        return canSearch(port,3);
    }

    public String identity(SerialPort port) {
        // Always returns the fixed text "n/a" instead of reading anything from the port.
        return "n/a";
    }
}
