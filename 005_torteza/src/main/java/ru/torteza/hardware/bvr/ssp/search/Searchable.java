/*
 * Probes a serial port for an SSP device. It opens a short-lived SSPApi with one attempt, no pause
 * between attempts and a 100 ms timeout, syncs, reads the unit type and maps it to a device
 * descriptor. Unknown types and any I/O or protocol error end in NotFoundException, and the port
 * is closed on every path.
 */
package ru.torteza.hardware.bvr.ssp.search;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hdw.proto.essp.SSPApi;
import ru.torteza.hdw.proto.essp.SSPException;
import ru.torteza.hdw.proto.essp.ValidatorSetup;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;


public class Searchable extends BaseSearchable {
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        SSPApi api = new SSPApi(port, 0, log);
        // A single attempt with a short timeout keeps the probe from waiting long on a port with
        // no answering device.
        api.getConnector().setAttempts(1);
        api.getConnector().setAttemptPause(0);
        api.getConnector().setTimeout(100);
        try {
            api.open();
            // Sync must succeed before the unit type query; any failure here is turned into
            // NotFoundException below.
            api.sync();
            /**
             * Проверка на типо устройства
             */
            int res = api.getUnitType();
            // A unit type equal to getType() yields null rather than a descriptor; since getType()
            // returns 0 here, the zero branch below runs only when a subclass returns another
            // value.
            if (res == getType()) {
                return null;
            } else {
                if (res == 3) {
                    return createDescriptor("cdm", "smhp");
                } else if (res == 6) {
                    return createDescriptor("bvr", "smpt");
                } else if (res == 0) {
                    /**
                     * Проверка на протокол
                     */
                    ValidatorSetup setup = api.getValidatorSetup();
                    // For unit type 0 the protocol version in the validator setup picks the
                    // descriptor: version 3 gives "ssp", any other "itl".
                    if (setup.getProto() == 3) {
                        return createDescriptor("bvr", "ssp");
                    } else {
                        return createDescriptor("bvr", "itl");
                    }
                } else {
                    throw new NotFoundException("Not found");
                }
            }
        } catch (IOException | SSPException e) {
            throw new NotFoundException("Not found");
        } finally {
            api.close();
        }
    }

    public SerialParams[] getSearchParams(int priority) {
        // Only priority 0 has parameters, 9600 baud, eight data bits, one stop bit and no parity;
        // every other priority gets NO_SERIAL_PARAMS.
        if (priority == 0)
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        else
            return NO_SERIAL_PARAMS;
    }

    public int getSearchOrder() {
        return 55;
    }

    public boolean canSearch(SerialPort port) {
        return canSearch(port, 7);
    }

    public String identity(SerialPort port) {
        return "n/a";
    }

    protected int getType() {
        return 0;
    }
}
