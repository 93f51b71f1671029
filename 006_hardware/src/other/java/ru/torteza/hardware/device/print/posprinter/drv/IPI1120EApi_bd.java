/*
 * Specializes the two-way driver with its own barcode tag bytes, its own status bit mapping, and
 * vendor, model and firmware strings read back from the printer.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;

public class IPI1120EApi_bd extends GenericPrinterApi2_bd {

    public IPI1120EApi_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
        tags.put(Tags.BarcodeItf, new byte[]{});
        tags.put(Tags.BarcodeCode39, new byte[]{});
        tags.put(Tags.BarcodeCodabar, new byte[]{});
        tags.put(Tags.BarcodeCode93, new byte[]{});
        tags.put(Tags.BarcodeCode128, new byte[]{});
    }

    /**
     * Unlike the parent, byte 1 is read but no bit of it is used, so online is left as created;
     * byte 2 sets error only through bits 0x08 and 0x40, and paper end comes only from bit 0x20 of
     * byte 4.
     */
    @Override
    public PrinterStatus getStatus() throws IOException {
        port.setTimeout(1500);
        PrinterStatus status = new PrinterStatus();
        int data;
        java.util.List<Byte> bts = new java.util.LinkedList<Byte>();
        data = getLocalStatusByOne((byte) 1);
        bts.add((byte) data);
        log.debug("status 1=" + data);
        data = getLocalStatusByOne((byte) 2);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        if ((data & 0x08) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }
        data = getLocalStatusByOne((byte) 3);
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
        data = getLocalStatusByOne((byte) 4);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        if ((data & 0x0C) > 0) {
            status.setPaperNearEnd(true);
        }
        if ((data & 0x20) > 0) {
            status.setPaperEnd(true);
        }
        if (!status.isWork()) {
            log.error("status bytes: " + ByteUtils.toString(bts));
        }
        return status;
    }

    private int getLocalStatusByOne(byte n) throws IOException {
        int res = 0;
        for (int i = 0; i < 3; i++) {
            port.write(new byte[]{0x10, 0x04, n});
            res = port.readByte();
            // the answer is accepted without validation
            return res;
        }
        throw new IOException("Неверный формат ответа. Номер байта " + n + "" + Integer.toHexString(res));
    }

    /**
     * Each info query falls back to the parent's value when the write or read throws an
     * IOException.
     */
    @Override
    public String getVendor() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{});
            return new String(getStrAnswer()).trim();
        } catch (IOException ex) {
            return super.getVendor();
        }
    }

    @Override
    public String getModel() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{});
            return new String(getStrAnswer()).trim();
        } catch (IOException ex) {
            return super.getModel();
        }
    }

    @Override
    public String getFirmware() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{});
            return new String(getStrAnswer()).trim();
        } catch (IOException ex) {
            return super.getFirmware();
        }
    }

    /**
     * Reads up to 10 bytes looking for the 0x5F marker, then collects at most 40 bytes until a
     * zero byte; for example 5F 41 42 00 yields "AB". If 40 bytes pass with no zero, marker
     * scanning resumes within the 10 attempts, and an IOException is thrown when they run out.
     * Callers decode the result with the platform default charset.
     */
    private byte[] getStrAnswer() throws IOException {
        byte[] b;
        for (int i = 0; i < 10; i++) {
            // answer starts with '_' and ends with a zero byte
            if (port.readByte() == 0x5F) {
                java.util.List<Byte> res = new java.util.LinkedList<Byte>();
                for (int j = 0; j < 40; j++) {
                    b = port.read(1);
                    if (b[0] == 0) {
                        return ru.torteza.io.util.ByteUtils.listToBytes(res);
                    } else {
                        res.add(b[0]);
                    }
                }
            }
        }
        throw new IOException("Wrong answer");
    }
}
