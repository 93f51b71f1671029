/*
 * Finds out which printer model is on a serial or USB port: it sends a model-id query and maps the
 * reply to a type name. Both search paths open the port, set a short timeout, run getModelId and
 * then getDescription, and close the port in finally whether they succeed or fail. An IOException
 * becomes a NotFoundException. getSearchParams lists the serial settings to try, grouped by
 * priority 0 to 4.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.UsbSearchable;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.io.util.ByteUtils;

public class Searchable extends BaseSearchable implements UsbSearchable {

    @Override
    protected DeviceDescription _search(final SerialPort port) throws NotFoundException {
        try {
            port.open();
            // Both directions are flushed before the query, so bytes left from earlier traffic are
            // not read as the model reply.
            port.flush(Flush.RxTx);
            port.setTimeout(300);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public DeviceDescription search(final UsbPort port) throws NotFoundException {
        try {
            port.open();
            // USB gets no flush and a much shorter timeout than serial, 20 against 300.
            port.setTimeout(20);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) {
            return new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
            };
        }
        if (priority == 1) {
            return new SerialParams[]{
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
            };
        }
        if (priority == 2) {
            return new SerialParams[]{
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
            };
        }
        if (priority == 3) {
            return new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even),
            };
        }
        if (priority == 4) {
            return new SerialParams[]{
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark),
            };
        }
        return NO_SERIAL_PARAMS;
    }

    @Override
    public int getSearchOrder() {
        return 49;
    }

    @Override
    public boolean canSearch(final SerialPort port) {
        return canSearch(port, 1);
    }

    @Override
    public String identity(UsbPort port) {
        // A fixed "n/a" is returned for every USB port; no device data is read here.
        return "n/a";
    }

    @Override
    public UsbSearchable getUsbSearchable() {
        return this;
    }

    /**
     * Returns the first reply byte unless a follow-up query refines it. The result is 537 for the
     * Sx variant, a two-byte id when the first byte is 255, or -1 when a name reply contains
     * PPU-7.
     */
    private int getModelId(BidirectionPort port) throws IOException {
        int oneByte;

        port.write((byte) 29, (byte) 73, (byte) 1); // query model id

        // This first reply byte is the result whenever no branch below returns.
        oneByte = port.readByte();
        if (oneByte == 93) { // same id is shared, a second query tells the Sx model apart
            port.write((byte) 29, (byte) 73, (byte) 5);
            // tryRead is used here, so a missing or short reply leaves the result at 93 (vkp80)
            // instead of failing.
            byte response[] = port.tryRead(2);
            if (response != null && response.length == 2) {
                if (response[0] == 2 && response[1] == 25)
                    return 537;
            }
        }
        if ((oneByte & 0xFF) == 255) { // extended two-byte model id
            port.write((byte) 29, (byte) 73, (byte) 255);
            byte[] bytes = port.read(2);
            // The first byte forms the high 8 bits and ByteUtils.toByte of the second byte forms
            // the low part. A high byte of 2 gives 512, and with a low part of 5 the id is 517,
            // which maps to vkp80_3.
            return (bytes[0] << 8) | ByteUtils.toByte(bytes[1]);
        }
        if ((oneByte & 0xFF) == 117) { // model name query
            port.write((byte) 29, (byte) 73, (byte) 67);
            byte[] bytes = port.tryRead(20);
            // new String uses the platform default charset. A missing reply gives an empty name,
            // and 117 is returned unchanged; 117 has no case in getDescription, so only a PPU-7
            // name leads to a match.
            String name = bytes != null ? new String(bytes) : "";
            if (name.contains("PPU-7")) {
                return -1;
            }
        }
        return oneByte;
    }

    /**
     * Maps the id to a type through createDescriptor. Two ids give ppu700: -1 from the name query,
     * and 19. Both 93 and 94 give vkp80.
     */
    private DeviceDescription getDescription(BidirectionPort port) throws IOException, NotFoundException {
        int modelId = getModelId(port);
        switch (modelId) {
            case -1:
                return createDescriptor("pos", "ppu700");
            case 39:
                return createDescriptor("pos", "tup900");
            case 93:
            case 94:
                return createDescriptor("pos", "vkp80");
            case 537:
                return createDescriptor("pos", "vkp80sx");
            case 517:
                return createDescriptor("pos", "vkp80_3");
            case 81:
                return createDescriptor("pos", "cts2000");
            case 48:
                return createDescriptor("pos", "cbm1000");
            case 95:
                return createDescriptor("pos", "snbct080");
            case 147:
                return createDescriptor("pos", "tg2480");
            case 168:
                return createDescriptor("pos", "tg2480h");
            case 19:
                return createDescriptor("pos", "ppu700");
        }
        // Any other id ends the search, with the id in the message. This includes an unmatched 117
        // and any two-byte id without a case.
        throw new NotFoundException("Not found: " + ByteUtil.toString(new int[]{modelId}));
    }
}
