/*
 * Probes a serial port for a GSM modem by opening a GsmModem with a 100 ms response timeout and
 * running a fixed sequence of queries. Any IOException or ModemException becomes a
 * NotFoundException, and the finally block closes the port in every case. When the vendor's
 * resource entry asks for it, a USSD request for the SIM's operator is sent as extra confirmation.
 * getParams offers 115200 baud for priority 0 and 57600 baud for priority 1, both 8N1.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class GsmSearcher extends SearcherBase {

    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {

        GsmModem api = new GsmModem(port, logger);
        // With a 100 ms timeout a port with no modem fails quickly on the first query.
        api.setResponseTimeout(100);
        try {
            logger.info("Reset modem");
            api.open();

            // The answers to these calls are discarded; they only prove that the port responds,
            // since a failure throws and ends the probe.
            api.getRegistration();

            api.setEchoEnabled(false);
            api.getBatteryLevel();

            api.hasSignal();

            logger.info("Done, get vendor");

            String vendor = api.getManufacturer();
            logger.info("Vendor: " + vendor);
            if (VendorCodes.requiresSearchUssd(vendor)) {
                logger.info("Vendor is require additional ussd check");
                // The SIM status number is used as the operator key, and the name passed is null,
                // so only the operator-wide USSD entry can match.
                int operator = api.getSimStatus();
                String ussd = VendorCodes.ussdForOperator(operator, null);
                if (ussd != null) {
                    logger.info("Check by executing ussd request");

                    api.sendRawCommandWithTimeout(ussd, VendorCodes.requiresPduUssd(vendor), 5000);

                    logger.info("Modem port confirmed");
                }
            }
            // A successful probe returns null rather than a DeviceDescription; only the absence of
            // NotFoundException marks a match.
            return null;
        } catch (IOException | ModemException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            logger.info("Close port");
            api.close();
            logger.info("Port closed");
        }
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        switch (priority) {
            case 0: return new SerialParams[] {new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
            case 1: return new SerialParams[] {new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None)};
            // Any priority other than 0 or 1 gets EMPTY_PORTS, which ends the list of settings to
            // try.
            default: return EMPTY_PORTS;
        }
    }

    @Override
    public final int getPriority() {
        return 60;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 3);
    }
}
