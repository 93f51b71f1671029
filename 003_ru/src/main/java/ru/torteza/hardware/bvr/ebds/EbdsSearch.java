/*
 * Probes a serial port for an EBDS bill validator by opening it and asking for its serial and part
 * numbers. Success returns the factory's description, and any IOException becomes
 * NotFoundException.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class EbdsSearch extends SearcherBase {

    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        BillValidator api = new BillValidator(port, logger);

        // One attempt and a default timeout of 400 keep a probe short on a port that has no
        // validator.
        api.getChannel().setAttempts(1);
        api.getChannel().setRetryDelay(3);
        api.getChannel().setDefaultTimeout(400);
        try {
            api.open();
            api.getSerialNumber();
            api.getPartNumber();
            // Reaching this line means both queries answered; their values are not kept.
            return Factory.DESCRIPTION;
        } catch (final IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            // The validator is closed on success and on failure alike.
            api.close();
        }
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        if (priority == 0) {
            // Only priority 0 gets a parameter set, 9600 baud 7E1; other priorities probe nothing.
            return new SerialParams[]{new SerialParams(9600, DataBits.Seven, StopBits.One,
                    Parity.Even)
            };
        }
        return EMPTY_PORTS;
    }

    @Override
    public final int getPriority() {
        return 49;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 3);
    }
}
