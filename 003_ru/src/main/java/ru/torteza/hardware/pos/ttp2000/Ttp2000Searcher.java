/*
 * Probes serial and USB ports for a Zebra TTP 20x0. Each probe opens the port and asks for the
 * firmware, serial and device ID in that order, logging each answer. It returns the ttp2000
 * description only when the model matches. The port is closed in every case, and any I/O failure
 * becomes NotFoundException.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.hardware.search.UsbSearchable;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

public final class Ttp2000Searcher extends SearcherBase implements UsbSearchable {

    @Override
    protected DeviceDescription detect(SerialPort port) throws NotFoundException {
        try {
            port.open();
            // Bytes already queued in both directions are flushed before the first query.
            port.flush(Flush.RxTx);
            return identify(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public DeviceDescription identify(UsbPort port) throws NotFoundException {
        try {
            port.open();
            port.setTimeout(20);
            // The cast selects the private overload; without it the call would resolve to
            // identify(UsbPort) and recurse.
            return identify((BidirectionPort) port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    private DeviceDescription identify(BidirectionPort port) throws IOException, NotFoundException {
        Ttp2000Query api = new Ttp2000Query(port);
        logger.info("Firmware: " + api.queryFirmware());
        logger.info("Serial: " + api.querySerial());
        ZebraDeviceId di = api.queryDeviceId();
        logger.info("Device ID: " + di);
        // Firmware and serial are only logged; the model alone decides the match.
        if (di.isTtp20x0())
            return loadDescription("pos", "ttp2000");
        throw new NotFoundException("Not found: " + di);
    }

    @Override
    public SerialParams[] getParams(int priority) {
        // Baud rates widen with priority. Priority 0 tries 9600, 1 tries 19200, and 2 tries 38400,
        // 57600 and 115200, all with eight data bits, one stop bit and no parity. Any other
        // priority gets no settings.
        if (priority == 0)
            return new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
            };

        if (priority == 1)
            return new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            };

        if (priority == 2)
            return new SerialParams[]{
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            };

        return EMPTY_PORTS;
    }

    @Override
    public int getPriority() {
        return 80;
    }

    @Override
    public boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 1);
    }

    @Override
    public UsbSearchable getOptions() {
        return this;
    }

    @Override
    public String getUsbIdentity() {
        return "n/a";
    }
}
