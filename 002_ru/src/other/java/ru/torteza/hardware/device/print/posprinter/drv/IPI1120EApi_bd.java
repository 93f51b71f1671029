package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.utils.BU;

public class IPI1120EApi_bd extends GenericPrinterApi2_bd {

    public IPI1120EApi_bd( BidirectionPort bidirectionPort) {
        super(bidirectionPort);

        tags.put( Tags.BarcodeItf, new byte[]{});
        tags.put( Tags.BarcodeCode39, new byte[]{});
        tags.put( Tags.BarcodeCodabar, new byte[]{});
        tags.put( Tags.BarcodeCode93, new byte[]{});
        tags.put( Tags.BarcodeCode128, new byte[]{});
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        port.setTimeout(1500);

        PrinterStatus status = new PrinterStatus();

        List<Byte> bts = new LinkedList<Byte>();

        // DLE EOT 1 (доступ к оборудованию принтера)
        int data = getLocalStatusByOne((byte) 0x01);
        // The first byte is only logged and does not change the online flag here.
        bts.add((byte) data);
        log.debug("status 1=" + data);

        // DLE EOT 2 (статус датчиков)
        data = getLocalStatusByOne( (byte) 0x02);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        // Only bits 3 and 6 of the sensor byte set the error flag; the parent also tests bit 2.
        if( (data & 8) > 0 ) {
            status.setError(true);
        }

        if( (data & 64) > 0 ) {
            status.setError(true);
        }

        // DLE EOT 3 (статус ошибок)
        data = getLocalStatusByOne( (byte) 0x03);
        bts.add((byte) data);
        log.debug("status 3=" + data);
        // Error byte bits 2, 3, 5 and 6, the same as the parent.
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
        data = getLocalStatusByOne( (byte) 0x04);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        // Near end comes from bits 2 or 3, while paper end comes only from bit 5, not bits 5 or 6
        // as in the parent.
        if( (data & 12) > 0 ) {
            status.setPaperNearEnd(true);
        }

        if( (data & 32) > 0 ) {
            status.setPaperEnd(true);
        }

        if( !status.isWork() ) {
            log.error("status bytes: " +  ByteUtils.toString(bts) );
        }

        return status;
    }

    private int getLocalStatusByOne( byte n ) throws IOException {

        int res = 0;
        for (int i = 0; i < 3; i++) {
            // Sends DLE EOT n and returns the first byte read, without the format check that
            // getStatusByOne applies.
            port.write( (byte ) 16, (byte) 4, (byte) n);
            res = port.readByte();
            return res;
        }

        throw new IOException("Неверный формат ответа. Номер байта " + n + "" + Integer.toHexString(res) );
    }

    @Override
    public String getVendor() {
        try {
            port.setTimeout(400);

            port.write((byte) 29, (byte) 73, (byte) 'B');
            // The bytes are decoded with the platform default charset, not the driver encoding,
            // and then trimmed.
            return new String(getStrAnswer()).trim();
        } catch (IOException ex) {
            // Any write or read failure, including a malformed reply, yields "Generic".
            return super.getVendor();
        }
    }

    @Override
    public String getModel() {
        try {
            port.setTimeout(400);
            // 'C' requests the model text; on failure the parent's "Generic" is returned.
            port.write((byte) 29, (byte) 73, (byte) 'C');
            return new String(getStrAnswer()).trim();
        } catch (IOException ex) {
            return super.getModel();
        }
    }

    @Override
    public String getFirmware() {
        try {
            port.setTimeout(400);
            // 'A' requests the firmware text; on failure the parent's empty string is returned.
            port.write((byte) 29, (byte) 73, (byte) 'A');
            return new String(getStrAnswer()).trim();
        } catch( IOException ex) {
            return super.getFirmware();
        }
    }

    private byte[] getStrAnswer() throws IOException {

        // Scans up to 10 bytes for the 0x5F header, then collects up to 40 bytes until a NUL,
        // which is dropped. If 40 bytes pass without a NUL, scanning for a header resumes. If no
        // complete answer arrives, the IOException sends callers to their fallback.
        for (int i = 0; i < 10; i++) {
            if (port.readByte() == 0x5f) {
                List<Byte> res = new LinkedList<Byte>();
                for (int j = 0; j < 40; j++) {
                    byte[] b = port.read(1);
                    if (b[0] == 0x00) {
                        return BU.convert(res);
                    }

                    res.add(b[0]);
                }


            }
        }

        throw new IOException("Wrong answer");
    }
}
