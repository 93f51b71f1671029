/*
 * Bidirectional printer driver that keeps the generic commands apart from its own alignment bytes.
 * It builds its status from one paper-sensor reply and turns reset into a no-op.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class Hwasung_bd extends GenericPrinterApi2<BidirectionPort> {

    public Hwasung_bd(BidirectionPort port) {
        super(port);

        tags.put( Tags.AlignCenter, new byte[]{});
        tags.put(Tags.AlignLeft, new byte[]{});
        tags.put( Tags.AlignRight, new byte[]{});
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // GS r 1 - запрос статуса бумаги
        port.write((byte) 29, (byte) 0x72, (byte) 0x01);
        // Bit 0 means paper end, bit 3 near end, and bits 1, 2 and 5 an error. A reply of 0x09
        // sets paper end and near end but no error.
        int res = port.readByte();
        PrinterStatus ps = new PrinterStatus();
        ps.setPaperEnd( (res & 0b00000001) > 0 );    // Датчик: нет бумаги
        ps.setPaperNearEnd( (res & 0b00001000) > 0 ); // Датчик: заканчивается бумага
        ps.setError( ( res & 0b00100110) > 0 );               // Есть ошибка?

        return ps;
    }

    /**
     * Empty, so the generic ESC @ is never sent by this driver.
     */
    @Override
    public void reset() throws IOException {
    }
}
