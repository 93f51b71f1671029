/*
 * Reads printer status over a two-way port by sending a status query 0x10 0x04 n for n from 1 to 4
 * and mapping the bits of each reply into a PrinterStatus. Each reply byte must pass a format
 * check and is retried up to three times. The model id comes from a one-byte answer, and logos are
 * printed from the templates/logo folder.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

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
        // The timeout applies to all four queries below.
        port.setTimeout(1500);
        PrinterStatus status = new PrinterStatus();
        int data;
        java.util.List<Byte> bts = new java.util.LinkedList<Byte>();
        data = getStatusByOne((byte) 1);
        bts.add((byte) data);
        log.debug("status 1=" + data);
        // Bits 0x04, 0x08 and 0x40 of byte 2 and bits 0x04, 0x08, 0x20 and 0x40 of byte 3 set the
        // error flag; the flag is only ever set, never cleared.
        if ((data & 0x08) > 0) // Printer is off
        {
            status.setOnline(false);
        }
        data = getStatusByOne((byte) 2);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        if ((data & 0x04) > 0) {
            status.setError(true);
        }
        if ((data & 0x08) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }
        data = getStatusByOne((byte) 3);
        bts.add((byte) data);
        log.debug("status 3=" + data);
        if ((data & 0x04) > 0) {
            status.setError(true);
        }
        if ((data & 0x08) > 0) {
            status.setError(true);
        }
        if ((data & 0x20) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }
        data = getStatusByOne((byte) 4);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        // Byte 4 example: 0x72 passes the format check, 0x72 & 0x0C = 0 leaves near-end unset, and
        // 0x72 & 0x60 = 0x60 sets paper end.
        if ((data & 0x0C) > 0) {
            status.setPaperNearEnd(true);
        }
        if ((data & 0x60) > 0) {
            status.setPaperEnd(true);
        }
        // All four raw bytes are logged together only when the status is not workable.
        if (!status.isWork()) {
            log.error("status bytes: " + ByteUtils.toString(bts));
        }
        return status;
    }

    @Override
    public int getModelId() throws IOException {
        port.setTimeout(400);
        port.write(new byte[]{});
        return port.readByte();
    }
    
    /**
     * Sends the query for byte n up to three times; when no reply passes the check, an IOException
     * reports n and the last byte in hex.
     */
    private int getStatusByOne(byte n) throws IOException {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            port.write(new byte[]{0x10, 0x04, n});
            res = port.readByte();
            // a valid status byte has bits 1 and 4 set and bits 0 and 7 clear
            if ((res | 0x6C) == 0x7E) {
                return res;
            }
        }
        throw new IOException("Неверный формат ответа. Номер байта " + n + "" + Integer.toHexString(res));
    }

    @Override
    public void printImage(String name, int size) throws IOException {
        try {
            // The logo name is resolved under /templates/logo/; a bad image is only logged, and an
            // interruption restores the thread's interrupt flag.
            EscPosUtils.printImageAlg2(port,PathUtils.getFilePath("/templates/logo/" + name), size, log);
        } catch (WrongImageException ex) {
            log.error("Error on print image", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

    }

}
