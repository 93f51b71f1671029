/*
 * Bidirectional variant of the generic driver that reads printer state back. getStatus sends four
 * real-time DLE EOT queries in turn, each through getStatusByOne, which retries until the reply
 * has the expected bit frame. Selected bits of each reply are then mapped onto one PrinterStatus.
 * getModelId and printImage also work through the two-way port.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.BidirectionPort;
import ru.torteza.system.util.PathUtils;

public class GenericPrinterApi2_bd extends GenericPrinterApi2<BidirectionPort> {

    public GenericPrinterApi2_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // One timeout covers all four queries and their retries.
        port.setTimeout(1500);

        PrinterStatus status = new PrinterStatus();

        // Raw reply bytes are kept only for the error log below.
        List<Byte> bts = new LinkedList<Byte>();

        // DLE EOT 1 (доступ к оборудованию принтера)
        int data = getStatusByOne((byte) 0x01);
        bts.add((byte) data);
        log.debug("status 1=" + data);
        // Bit 3 of the first byte marks the printer offline.
        if ((data & 8) > 0) {
            status.setOnline( false );
        }

        // DLE EOT 2 (статус датчиков)
        data = getStatusByOne( (byte) 0x02);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        // Bits 2, 3 and 6 of the sensor byte each set the error flag.
        if( (data & 4) > 0 ) {
            status.setError(true);
        }

        if( (data & 8) > 0 ) {
            status.setError(true);
        }

        if( (data & 64) > 0 ) {
            status.setError(true);
        }

        // DLE EOT 3 (статус ошибок)
        data = getStatusByOne( (byte) 0x03);
        bts.add((byte) data);
        log.debug("status 3=" + data);
        // Bits 2, 3, 5 and 6 of the error byte each set the error flag.
        if( (data & 4) > 0 ) {
            status.setError(true);
        }

        if( (data & 8) > 0 ) {
            status.setError(true);
        }

        if( (data & 32) > 0 ) {
            status.setError(true);
        }

        if( (data & 64) > 0 ) {
            status.setError(true);
        }

        // DLE EOT 4 (статус бумаги)
        data = getStatusByOne((byte) 0x04);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        // Mask 12 tests bits 2 and 3, and mask 96 tests bits 5 and 6. A reply of 0x72 sets paper
        // end but not near end.
        if ((data & 12) > 0) {
            status.setPaperNearEnd(true);
        }
        if ((data & 96) > 0) {
            status.setPaperEnd(true);
        }


        if( !status.isWork() ) {
            log.error("status bytes: " +  ByteUtils.toString(bts) );
        }

        return status;
    }

    /**
     * Возвращает идентфикатор модели ПР
     *
     * @return ИД модели, прочитанный из порта
     */
    @Override
    public int getModelId() throws IOException {
        port.setTimeout(400);

        // GS I 1 - идентификатор модели
        port.write((byte) 29, (byte) 73, (byte) 1);
        // The single reply byte is returned unchecked as the model id.
        return port.readByte();

    }

    private int getStatusByOne( byte n ) throws IOException {

        int res = 0;
        // Up to three attempts. A reply passes when bits 1 and 4 are set and bits 0 and 7 are
        // clear, with the other bits free: 0x12 and 0x16 pass, 0x13 fails. After three misses the
        // exception carries n and the last reply in hex.
        for (int i = 0; i < 3; i++) {
            port.write( (byte ) 16, (byte) 4, (byte) n);
            res = port.readByte();
            if( (res | 0x6c) == 0x7e ) {
                return res;
            }
        }

        throw new IOException("Неверный формат ответа. Номер байта " + n + "" + Integer.toHexString(res) );
    }

    @Override
    public void printImage(final String name, final int size) throws IOException {
        try {
            // The logo file is looked up by name under /templates/logo/. Image errors are logged,
            // and an interrupt restores the thread's flag.
            EscPosUtils.printImageAlg2(port, PathUtils.getFilePath("/templates/logo/" + name), size, log);
        } catch(WrongImageException ex) {
            log.error("Error on print image", ex);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
