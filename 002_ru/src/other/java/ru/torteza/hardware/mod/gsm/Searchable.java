/*
 * Probes a serial port for a generic modem with a short command timeout: it opens the port, runs
 * the same reset sequence as Driver and reads the vendor. Vendors flagged in the bundle must also
 * answer the operator's USSD request. Any IOException or ModemException becomes NotFoundException,
 * and the port is closed in every case.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

class Searchable extends BaseSearchable {

    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {

        GenericModemApi api = new GenericModemApi(port, log);
        api.setTimeout(100);

        try {
            log.info("Reset modem");
            api.open();
            api.setTextMode();

            api.configure();
            api.cancel();

            api.reset();

            log.info("Done, get vendor");
            String vendor = api.getVendor();
            log.info("Vendor: " + vendor);

            // Only the operator-only key is consulted because no name is passed; with no request
            // configured the extra check is skipped.
            if(ModemHelper.isUssdRequeryForSearch(vendor)) {
                log.info("Vendor is require additional ussd check");
                int operator = api.getOperatorId();
                String ussd = ModemHelper.getUssdRequest(operator, null);
                if(ussd != null) {
                    log.info("Check by executing ussd request");
                    // This call uses its own longer timeout of 5000 instead of the 100 set above.
                    api.executeUssd(ussd, ModemHelper.isPDURequire(vendor), 5000);

                    log.info("Modem port confirmed");
                }
            }

            return null;
        } catch (IOException | ModemException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            log.info("Close port");
            api.close();
            log.info("Port closed");
        }
    }

    /**
     * Priority 0 tries 115200 baud and priority 1 tries 57600, both 8N1; any other priority gives
     * no parameters.
     */
    @Override
    public SerialParams[] getSearchParams(int priority) {

        if(priority == 0) {
            return new SerialParams[] {
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
            };
        } else if(priority == 1) {
            return new SerialParams[] {
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)
            };
        } else {
            return NO_SERIAL_PARAMS;
        }
    }

    @Override
    public int getSearchOrder() {
        return 60;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 3);
    }
}
