/*
 * Probes a serial or USB port for a supported POS printer. The port is opened, given a short read
 * timeout and sent identification queries, and the finally block closes it again. readModelId
 * reduces the replies to one integer, and identifyDevice maps that integer to a device id whose
 * description is loaded; any IOException becomes a NotFoundException. getParams lists the serial
 * settings to try, grouped by priority level.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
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

public final class PosPrinterSearch extends SearcherBase implements UsbSearchable {

    @Override
    protected final DeviceDescription detect(SerialPort port) throws NotFoundException {
        try {
            port.open();
            // Flushing both directions first keeps stale bytes from being read as the reply to the
            // identification query.
            port.flush(Flush.RxTx);
            port.setTimeout(300);
            return identifyDevice(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public final DeviceDescription identify(UsbPort port) throws NotFoundException {
        try {
            port.open();
            // Serial and USB probing differ only here: USB skips the flush and gets a timeout of
            // 20 instead of 300.
            port.setTimeout(20);
            return identifyDevice(port);
        } catch (IOException ex) {
            throw new NotFoundException("Not found", ex);
        } finally {
            port.close();
        }
    }

    @Override
    public final SerialParams[] getParams(int priority) {
        // Levels 0 to 4 each return a fixed list of settings, all with 8 data bits and one stop
        // bit; any other level returns the base class's EMPTY_PORTS. Level 3, for example, gives
        // five rates with even parity.
        if (priority == 0) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 1) {
            return new SerialParams[]{new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 2) {
            return new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
        } else if (priority == 3) {
            return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even), new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even), new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even), new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even), new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even)};
        } else if (priority == 4) {
            return new SerialParams[]{new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark)};
        } else {
            return EMPTY_PORTS;
        }
    }

    @Override
    public final int getPriority() {
        return 49;
    }

    @Override
    public final boolean canHandle(SerialPort port) {
        return isPortAllowed(port, 1);
    }

    @Override
    public final UsbSearchable getOptions() {
        return this;
    }

    private static int readModelId(BidirectionPort port) throws IOException {
        // The first reply byte picks the branch. When no follow-up check succeeds, that byte
        // itself is returned, so 93 with a failed second check still maps to vkp80, and 0x51 maps
        // to cts2000.
        port.write((byte) 29, (byte) 73, (byte) 1);
        int nativeCommand;
        if ((nativeCommand = port.readByte()) == 93) {
            port.write((byte) 29, (byte) 73, (byte) 5);
            byte[] reply;
            // Only an exact two-byte reply of 2 then 0x19 turns 93 into id 537; a null or shorter
            // reply falls through.
            if ((reply = port.tryRead(2)) != null && reply.length == 2 && reply[0] == 2 && reply[1] == 0x19)
                return 537;
        } else if ((nativeCommand & 0xff) == 255) {
            port.write((byte) 29, (byte) 73, (byte) 255);
            byte[] bytes;
            // The two reply bytes form a big-endian id: 0x02 and 0x05 give 2 << 8 | 5 = 517, which
            // identifyDevice maps to vkp80_3.
            return (bytes = port.read(2))[0] << 8 | bytes[1] & 0xff;
        } else if ((nativeCommand & 0xff) == 117) {
            port.write((byte) 29, (byte) 73, (byte) 67);
            byte[] bytes = port.tryRead(20);
            String name;
            // A reply containing "PPU-7" returns -1, which maps to ppu700; any other reply returns
            // 117, which is not a known id.
            if (bytes != null && (name = new String(bytes)).contains("PPU-7"))
                return -1;
        }
        return nativeCommand;
    }

    private DeviceDescription identifyDevice(BidirectionPort port) throws IOException, NotFoundException {
        int type;
        switch (type = readModelId(port)) {
            case 0x5f:
                return loadDescription("pos", "snbct080");
            case 48:
                return loadDescription("pos", "cbm1000");
            case 537:
                return loadDescription("pos", "vkp80sx");
            case 517:
                return loadDescription("pos", "vkp80_3");
            case 93:
            case 94:
                return loadDescription("pos", "vkp80");
            case 168:
                return loadDescription("pos", "tg2480h");
            case 0x93:
                return loadDescription("pos", "tg2480");
            case 0x27:
                return loadDescription("pos", "tup900");
            case 0x51:
                return loadDescription("pos", "cts2000");
            case 19:
            case -1:
                return loadDescription("pos", "ppu700");
            default:
                // An unknown id throws NotFoundException with the id in hex; detect and identify
                // catch only IOException, so this exception passes through them unwrapped.
                throw new NotFoundException("Not found: " + ByteUtil.toHexByte(new int[]{type}));
        }
    }

    @Override
    public final String getUsbIdentity() {
        return "n/a";
    }
}
