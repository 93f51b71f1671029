/*
 * Probes a serial port for an acceptor using this protocol and, once connect, readDeviceInfo and
 * readStatus succeed, tells two device kinds apart by whether any country is reported. Port
 * settings are offered per search pass, and the API is reset whatever the outcome.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Id003Search extends SearcherBase {

    @Override
    protected DeviceDescription detect(SerialPort port) throws NotFoundException {
        Id003Api device = new Id003Api(port, logger);
        // минимально необходимые параметры обмена
        device.getTransport().setSingleAttempt(1);
        // With the transport defaults, one failing exchange could take five 4000 ms attempts plus
        // four 300 ms pauses, 21.2 s in all; here it is a single 100 ms attempt, so a port without
        // a device fails fast.
        device.getTransport().disableRetryPause(0);
        device.getTransport().setShortTimeout(100);
        try {
            device.connect();
            device.readDeviceInfo();
            device.readStatus();
            // A nonzero country count selects the Tbv100 description; otherwise the plain ID003
            // one is returned.
            if (device.getCountryCount() > 0) {
                return Tbv100Factory.DESCRIPTION;
            }
            return Id003Factory.DESCRIPTION;
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            device.reset();
        }
    }

    @Override
    public SerialParams[] getParams(int pass) {
        // Pass 0 tries 9600 baud, pass 1 19200 and pass 4 38200, all with 8 data bits, even parity
        // and one stop bit; passes 2, 3 and any above 4 offer no settings.
        if (pass == 0) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)};
        } else if (pass == 1) {
            return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even)};
        } else if (pass == 4) {
            return new SerialParams[]{new SerialParams(38200, DataBits.Eight, StopBits.One, Parity.Even)};
        }
        return EMPTY_PORTS;
    }

    @Override
    public int getPriority() {
        return 55;
    }

    @Override
    public boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 3);
    }

}
