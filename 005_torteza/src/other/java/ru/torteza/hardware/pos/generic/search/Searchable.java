/*
 * Probes a serial or USB port for a supported receipt printer. It opens the port, sends a model id
 * query, maps the reply to a model name and always closes the port afterwards. Any IOException and
 * any unknown id end in NotFoundException. getSearchParams lists the serial settings to try at
 * each priority level from 0 to 4, and this class handles USB probing itself.
 */
package ru.torteza.hardware.pos.generic.search;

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
import ru.torteza.io.utils.BU;

public class Searchable extends BaseSearchable implements UsbSearchable {

    /**
     * The serial probe flushes both directions and uses timeout 300, while the USB probe below
     * uses 20 and does not flush.
     */
    protected DeviceDescription _search(SerialPort port) throws NotFoundException {
        try {
            port.open();
            port.flush(Flush.RxTx);
            port.setTimeout(300);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    public DeviceDescription search(UsbPort port) throws NotFoundException {
        try {
            port.open();
            port.setTimeout(20);
            return getDescription(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    /**
     * Priority 0 is 9600 with no parity, 1 is 19200, 2 is the three faster rates, 3 is five rates
     * with even parity, and 4 is 57600 with mark parity. Any other priority gets NO_SERIAL_PARAMS.
     * All entries use eight data bits and one stop bit.
     */
    public SerialParams[] getSearchParams(int priority) {
        if (priority == 0) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 1) {
            return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 2) {
            return new SerialParams[]{
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
            };
        } else if (priority == 3) {
            return new SerialParams[]{
                    new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even),
                    new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even)
            };
        } else if (priority == 4) {
            return new SerialParams[]{new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark)};
        }
        return NO_SERIAL_PARAMS;
    }

    public int getSearchOrder() {
        return 49;
    }

    /**
     * Serial probing passes 1 as the second argument to the inherited canSearch check.
     */
    public boolean canSearch(SerialPort port) {
        return canSearch(port, 1);
    }

    /**
     * Neither the serial nor the USB probe reports an identity; both return "n/a".
     */
    public String identity(SerialPort port) {
        return "n/a";
    }

    public UsbSearchable getUsbSearchable() {
        return this;
    }

    public String identity(UsbPort port) {
        return "n/a";
    }

    /**
     * Reads one reply byte and may refine it. For 0x5d, a second query answered with 02 19 gives
     * 0x219; any other answer returns 0x5d. For 0xff, a third query reads two more bytes. For
     * 0x75, a text query whose reply contains "PPU-7" gives -1. Every other byte is returned
     * unchanged.
     */
    private int getModelId(BidirectionPort port) throws IOException {
        port.write(new byte[]{0x1d, 0x49, 1});
        int oneByte = port.readByte();
        if (oneByte == 0x5d) { // vkp80sx
            port.write(new byte[]{0x1d, 0x49, 5});
            byte[] ack = port.tryRead(2);
            if ((ack != null) && (ack.length == 2)) {
                if (ack[0] == 0x02 && ack[1] == 0x19) {
                    return 0x219;
                }
            }
        }
        if ((oneByte & 0xFF) == 0xff) { // two-byte model id follows
            port.write(new byte[]{0x1d, 0x49, (byte) 0xff});
            byte[] bytes = port.read(2);
            // The first byte becomes the high byte and is ORed with the second byte through BU.c;
            // for example, 02 05 gives 0x205, which is 517.
            return (bytes[0] << 8) | BU.c(bytes[1]);
        }
        if ((oneByte & 0xFF) == 0x75) {
            port.write(new byte[]{0x1d, 0x49, 67});
            byte[] bytes = port.tryRead(20);
            if (bytes != null) {
                // The reply is decoded with the platform default charset. A null reply, or one
                // without "PPU-7", leaves 0x75 to be returned, and getDescription then rejects it.
                String s = new String(bytes);
                if (s.contains("PPU-7"))
                    return -1;
            }
        }
        return oneByte;
    }

    /**
     * Maps the id to a "pos" descriptor by model name. Both 0x5d and 94 give vkp80, and both 0x13
     * and the -1 from the PPU-7 check give ppu700. Any other id, such as 0x75, throws
     * NotFoundException with the id in hex.
     */
    private DeviceDescription getDescription(BidirectionPort port) throws IOException, NotFoundException {
        int modelId = getModelId(port);
        switch (modelId) {
            case 0x51 /*'Q'*/ :
                return createDescriptor("pos", "cts2000");

            case 0x30 /*'0'*/ :
                return createDescriptor("pos", "cbm1000");

            case 0x5d /*']'*/ :
            case 94:
                return createDescriptor("pos", "vkp80");

            case 0x219 /*537*/ :
                return createDescriptor("pos", "vkp80sx");

            case 0x205 /*517*/ :
                return createDescriptor("pos", "vkp80_3");

            case 0x27 /*'\''*/ :
                return createDescriptor("pos", "tup900");

            case 0x5f /*'_'*/ :
                return createDescriptor("pos", "snbct080");

            case 0x13 /*'\023'*/ :
            case -1:
                return createDescriptor("pos", "ppu700");

            case 0x93: // tg2480
                return createDescriptor("pos", "tg2480");
            case 0xA8: // tg2480h
                return createDescriptor("pos", "tg2480h");
        }

        throw new NotFoundException("Not found: " + BU.toHex(modelId));
    }
}
