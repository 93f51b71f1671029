/*
 * Base driver for ESC/POS printers on a port that can be read back, adding status, model id and
 * stored-logo printing. getStatus issues four DLE EOT requests through readStatusByte, which
 * resends until the reply has the fixed status-byte pattern. It then maps chosen bits of the four
 * replies to the online, error and paper flags. BarcodePrinter replaces getStatus with a version
 * that skips the pattern check.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.hdw.dev.printer.pos.ImagePrinting;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.BidirectionPort;
import ru.torteza.system.util.PathUtils;

public class BidirectionalPrinter extends EscPosPrinter<BidirectionPort> {

    public BidirectionalPrinter(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        port.setTimeout(1500);
        PrinterStatus status = new PrinterStatus();
        int data;
        List<Byte> bts = new LinkedList<Byte>();

        // Bit 0x8 of status 1 marks the printer offline; otherwise online is left as a new
        // PrinterStatus has it.
        data = readStatusByte((byte) 1);
        bts.add((byte) data);
        log.debug("status 1=" + data);
        if ((data & 0x8) > 0) {
            status.setOnline(false);
        }

        data = readStatusByte((byte) 2);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        if ((data & 0x4) > 0) {
            status.setError(true);
        }
        if ((data & 0x8) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }

        data = readStatusByte((byte) 3);
        bts.add((byte) data);
        log.debug("status 3=" + data);
        if ((data & 0x4) > 0) {
            status.setError(true);
        }
        if ((data & 0x8) > 0) {
            status.setError(true);
        }
        if ((data & 0x20) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }

        data = readStatusByte((byte) 4);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        if ((data & 0xC) > 0) {
            status.setPaperNearEnd(true);
        }
        // 0x60 covers two bits, so either 0x20 or 0x40 in status 4 flags paper end.
        if ((data & 0x60) > 0) {
            status.setPaperEnd(true);
        }

        if (!status.isReady())
            log.error("status bytes: " + ByteUtils2.formatList(bts));

        return status;
    }

    @Override
    public final int getModelId() throws IOException {
        port.setTimeout(400);
        // GS I 1 returns the model id as a single raw byte.
        port.write(new byte[]{0x1d, 'I', 1});
        return port.readByte();
    }

    //Запрашивает байт статуса, повторяя запрос до трёх раз, пока ответ не будет в формате статуса
    private int readStatusByte(byte request) throws IOException {
        int res = 0;
        for (int i = 0; i < 3; ++i) {
            port.write((byte) 0x10, (byte) 0x04, request);
            res = port.readByte();
            // A byte passes when bits 0x12 are set and bits 0x81 are clear, the bits in 0x6C being
            // free: 0x12 and 0x1A pass, while 0x13 gives 0x7F and fails. A negative or wider read
            // value also fails, so an unexpected reply causes a resend, up to three requests in
            // all.
            if ((res | 0x6c) == 126)
                return res;
        }
        throw new IOException("Неверный формат ответа. Номер байта " + request + "" + Integer.toHexString(res));
    }


    @Override
    public final void reserveFile(String name, int size) throws IOException {
        try {
            // Prints the named image from the logo template directory as a raster. Image errors
            // are only logged, and an interrupt re-sets the thread's interrupt flag so callers can
            // still see it.
            ImagePrinting.printRaster(port, PathUtils.getFilePath("/templates/logo/" + name), log);
        } catch (WrongImageException ex) {
            log.error("Error on print image", ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
