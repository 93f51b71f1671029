package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public final class BarcodePrinter extends BidirectionalPrinter {


    public BarcodePrinter(BidirectionPort bidirectionPort) {
        super(bidirectionPort);

        // The barcode tags stay mapped to empty byte arrays, so replaceTags strips them from
        // printed text rather than turning them into printer commands.
        tagBytes.put(Tags.BarcodeItf, new byte[]{});
        tagBytes.put(Tags.BarcodeCode39, new byte[]{});
        tagBytes.put(Tags.BarcodeCodabar, new byte[]{});
        tagBytes.put(Tags.BarcodeCode93, new byte[]{});
        tagBytes.put(Tags.BarcodeCode128, new byte[]{});
    }


    @Override
    public final PrinterStatus getStatus() throws IOException {
        // One timeout covers all four request-reply exchanges below.
        port.setTimeout(1500);
        PrinterStatus status = new PrinterStatus();
        int data;
        List<Byte> bts = new LinkedList<Byte>();


        // Status 1 is only logged and collected; none of its bits change the result here.
        data = readRawStatusByte((byte) 1);
        bts.add((byte) data);
        log.debug("status 1=" + data);


        data = readRawStatusByte((byte) 2);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        if ((data & 0x8) > 0) {
            status.setError(true);
        }
        if ((data & 0x40) > 0) {
            status.setError(true);
        }

        data = readRawStatusByte((byte) 3);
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

        data = readRawStatusByte((byte) 4);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        // 0xC tests two bits at once, so 0x04 or 0x08 alone flags paper near end; only 0x20 marks
        // paper end in this driver.
        if ((data & 0xC) > 0) {
            status.setPaperNearEnd(true);
        }
        if ((data & 0x20) > 0) {
            status.setPaperEnd(true);
        }

        if (!status.isReady())
            log.error("status bytes: " + ByteUtils2.formatList(bts));

        return status;
    }

    //Запрашивает байт статуса без проверки формата ответа
    private int readRawStatusByte(byte request) throws IOException {
        int res = 0;
        // Sends DLE EOT with the status number and returns the single reply byte as read, even if
        // it does not look like a status byte.
        port.write((byte) 0x10, (byte) 0x04, request);
        res = port.readByte();
        return res;
    }

    @Override
    public final String getFirmware() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{0x1d, 'I', 'B'});
            // Decodes with the platform default charset and trims surrounding padding.
            return (new String(readString())).trim();
        } catch (IOException e) {
            return super.getFirmware();
        }
    }

    @Override
    public final String getModel() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{0x1d, 'I', 'C'});
            return (new String(readString())).trim();
        } catch (IOException e) {
            return super.getModel();
        }
    }

    @Override
    public final String getName() {
        try {
            port.setTimeout(400);
            port.write(new byte[]{0x1d, 'I', 'A'});
            return (new String(readString())).trim();
        } catch (IOException e) {
            return super.getName();
        }
    }

    //Читает ответ, начинающийся с '_' и заканчивающийся нулевым байтом
    private byte[] readString() throws IOException {
        byte[] b;
        List<Byte> res;
        // Up to ten bytes are read while looking for the '_' start marker; after it, up to forty
        // payload bytes are read one at a time until a zero byte. For '_', 'A', 'B', 'C', 0 the
        // result is the bytes of "ABC", without marker or terminator. If forty bytes pass with no
        // zero, the next outer pass looks for another '_'.
        for (int i = 0; i < 10; i++) {
            if (port.readByte() == '_') {
                res = new LinkedList<Byte>();
                for (int j = 0; j < 40; j++) {
                    b = port.read(1);
                    if (b[0] == 0)
                        return ByteUtils.listToBytes(res);
                    res.add(b[0]);

                }
            }
        }
        // Reached when no terminated answer arrives within the ten passes; the identity getters
        // catch this and fall back to the base-class value.
        throw new IOException("Wrong answer");
    }

}
