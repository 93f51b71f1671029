/*
 * Variant of the bidirectional ESC/POS driver that reads one paper-sensor status byte and sends
 * nothing on feed.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public final class BasicBidirectionalPrinter extends EscPosPrinter<BidirectionPort> {


    public BasicBidirectionalPrinter(BidirectionPort port) {
        super(port);

        tagBytes.put(Tags.AlignCenter, new byte[]{});
        tagBytes.put(Tags.AlignLeft, new byte[]{});
        tagBytes.put(Tags.AlignRight, new byte[]{});

    }


    @Override
    public final PrinterStatus getStatus() throws IOException {
        // GS r 1 asks for one status byte. No timeout is set here, so the port keeps whatever
        // timeout was set last. Bit 0x1 means paper end, 0x8 paper near end, and any bit of 0x26
        // an error.
        port.write((byte) 0x1d, (byte) 0x72, (byte) 1);
        int res = port.readByte();
        PrinterStatus ps = new PrinterStatus();
        ps.setPaperEnd((res & 1) > 0);
        ps.setPaperNearEnd((res & 0x8) > 0);
        ps.setError((res & 0x26) > 0);

        return ps;
    }


    @Override
    public final void feed() throws IOException {
        //для этого принтера команда инициализации не отправляется
        return;
    }
}
