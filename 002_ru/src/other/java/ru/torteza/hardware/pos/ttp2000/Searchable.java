/*
 * Detects a TTP2000 on a serial or USB port by opening it, running the ZebraApi queries and
 * accepting the port only when the reported device ID matches. Every I/O failure becomes a
 * NotFoundException, and the port is closed in finally whatever the outcome. getSearchParams feeds
 * the serial probe with line settings in stages of increasing baud rate.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.UsbSearchable;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

/**
 * Searchable for TTP-2000
 */
public class Searchable extends BaseSearchable implements UsbSearchable {
    @Override
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        try {
            // The port is opened inside the try, so an open failure also becomes NotFoundException
            // and the finally still closes the port.
            port.open();
            // Both buffers are flushed so that stale bytes cannot shift the length-prefixed
            // replies that ZebraApi reads.
            port.flush(Flush.RxTx);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public DeviceDescription search(UsbPort port) throws NotFoundException {
        try {
            port.open();
            // USB probes set a timeout of 20 on the port before querying; serial probes set none
            // here.
            port.setTimeout(20);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    /**
     * The queries run in order firmware, serial number, device ID; the first two are only logged,
     * but a failure in either aborts the probe before the ID check.
     */
    private DeviceDescription getDescription(BidirectionPort port) throws IOException, NotFoundException {
        ZebraApi api = new ZebraApi(port);
        //firmware
        log.info("Firmware: " + api.getFirmware());
        log.info("Serial: " + api.getSerialNumber());
        ZebraDeviceId di = api.getDeviceId();
        log.info("Device ID: " + di);
        // Only isTTP2000 decides acceptance; a device that answers with another ID is rejected,
        // and its ID goes into the exception message.
        if (di.isTTP2000())
            return createDescriptor("pos", "ttp2000");
        else
            throw new NotFoundException("Not found: " + di);

    }

    @Override
    public SerialParams[] getSearchParams(int order) {
        // Order 0 tries 9600, order 1 tries 19200 and order 2 tries 38400, 57600 and 115200, all
        // with 8 data bits, 1 stop bit and no parity; any other order yields NO_SERIAL_PARAMS.
        if (order == 0)
            return new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
            };
        else if (order == 1)
            return new SerialParams[]{
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
            };
        else if (order == 2)
            return new SerialParams[]{
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            };
        else
            return NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 80;
    }

    @Override
    public boolean canSearch(SerialPort port) {
        // Delegates to the inherited two-argument canSearch with 1 as its second argument.
        return canSearch(port, 1);
    }

    @Override
    public UsbSearchable getUsbSearchable() {
        return this;
    }

    @Override
    public String identity(UsbPort port) {
        // Returns the same constant for every USB port.
        return "n/a";
    }

}
