/*
 * Builds a PrinterStatus for a bidirectional-port printer from four one-byte status queries, on
 * top of GenericPrinterApi2. The constructor clears the three alignment tags. getStatus sets a
 * 1500 ms timeout, then calls getStatusByOne for bytes 1 to 4 in that order. Selected bits become
 * the online, error, paper-near-end and paper-end flags, and the raw bytes are collected for a hex
 * log when the result is not ready.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

public class SnbcT080_bd extends GenericPrinterApi2<BidirectionPort> {
    
    public SnbcT080_bd(BidirectionPort port){
        super(port);
        // Map.put replaces whatever the base constructor stored for these keys, so the alignment
        // tags become empty byte sequences.
        tags.put(Tags.AlignCenter,  new byte[]{});
        tags.put(Tags.AlignLeft,    new byte[]{});
        tags.put(Tags.AlignRight,   new byte[]{});
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        port.setTimeout(1500);
        
        PrinterStatus status = new PrinterStatus();
        List<Byte> bts = new LinkedList<Byte>();
        
        int data = getStatusByOne((byte)1);
        bts.add((byte)data);
        log.debug("status 1="+data);

        // Bit 0x08 of the first byte marks the printer offline; when it is clear, the online flag
        // keeps the PrinterStatus default.
        if ((data & 0x08) > 0) status.setOnline(false);

        // status2 keeps the second byte, while data is reused for later queries; for example 0x48
        // sets error through both 0x08 and 0x40.
        int status2 = data = getStatusByOne((byte)2);
        bts.add((byte)data);
        log.debug("status 2="+data);

        if ((status2 & 0x04) > 0) status.setError(true);
        if ((status2 & 0x08) > 0) status.setError(true);
        if ((status2 & 0x40) > 0) status.setError(true);

        data = getStatusByOne((byte)3);
        bts.add((byte)data);
        log.debug("status 3="+data);

        if ((data & 0x04) > 0) status.setError(true);
        if ((data & 0x08) > 0) status.setError(true);
        if ((data & 0x20) > 0) status.setError(true);
        if ((data & 0x40) > 0) status.setError(true);

        data = getStatusByOne((byte)4);
        bts.add((byte)data);
        log.debug("status 4="+data);

        // Each mask matches either of two bits: 0x0c means 0x04 or 0x08, and 0x60 means 0x20 or
        // 0x40, so a fourth byte of 0x24 sets both near-end and end.
        if ((data & 0x0c) > 0) status.setPaperNearEnd(true);
        if ((data & 0x60) > 0) status.setPaperEnd(true);
        
        // The hex dump of all four bytes is written only when isReady reports false.
        if(!status.isReady()){
            log.error("status bytes: "+ ByteUtil.toHexString(bts));
        }
        
        return status;
       
    }

    private int getStatusByOne(byte n) throws IOException{

        int res = 0x00;

        int i = 0;
        // the first response is returned as is, without validation
        while (i<3){

            // Each query sends the three bytes 16, 4 and n, then reads one reply byte, returned as
            // an int.
            port.write((byte)16, (byte)4, n);

            res = port.readByte();

           return  res;

        }

        throw new IOException("Неверный формат ответа. Номер байта " + n + "" +
                 java.lang.Integer.toHexString( res ) );

    }

}
