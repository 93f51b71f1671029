/*
 * Polls a Masung printer for four status bytes and turns them into a PosPrinterState made of a
 * lamp code and an error mask. readState queries bytes 1 to 4 in order through queryStatusByte,
 * which flushes, asks and validates each byte with up to three tries. A failure on any byte aborts
 * the whole read with an IOException. The raw bytes are logged only when they differ from the
 * previous read, which is kept in lastStatus.
 */
package ru.torteza.hardware.pos.masung802;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;

class MasungStatusReader implements PosStatusReader {

    private final BidirectionPort port;
    private final Logger logger;
    private List<Byte> lastStatus;

    public MasungStatusReader(BidirectionPort port, Logger logger) {
        if (port == null) throw new IllegalArgumentException("BidirectionPort is null"); 
        if (logger == null) throw new IllegalArgumentException("Logger is null"); 
        this.port = port;
        this.logger = logger;
    }


    @Override
    public PosPrinterState readState() throws IOException {
    	int lamp = 0;
    	int error = 0;
    	
        List<Byte> status = new LinkedList<>();

        int data1 = queryStatusByte((byte)0x01);
        status.add((byte)data1);

        int data2 = queryStatusByte((byte)0x02);
        status.add((byte)data2);
        // Lamp assignments overwrite each other, so the last matching check wins. With data3 bits
        // 0x20 and 0x40 both set, lamp ends as 3, and bit 0x20 of data4 later overrides everything
        // to 1.
        if ((data2 & 4) != 0) lamp = 2;
        if ((data2 & 0x40) != 0) lamp = 1; 

        int data3 = queryStatusByte((byte)0x03);
        status.add((byte)data3);
        if ((data3 & 0x04) != 0) lamp = 5;
        if ((data3 & 0x08) != 0) lamp = 5;
        if ((data3 & 0x20) != 0) lamp = -6;
        if ((data3 & 0x40) != 0) lamp = 3;


        int data4 = queryStatusByte((byte)0x04);
        status.add((byte)data4);


        if ((data4 & 8) != 0) error |= 1;
        if ((data4 & 0x20) != 0) lamp = 1;
        
        // log

        if (!status.equals(lastStatus)) {
            logger.info("Status bytes: {}", ByteUtil.toHexString(status));
            this.lastStatus = status;
        }

        return new PosPrinterState(lamp, error);
    }

    private int queryStatusByte(byte b1) throws IOException {
        int data = 0;

        for(int i = 0; i < 3; i++) {
            port.flush(Flush.RxTx);
            port.write((byte) 0x10, (byte) 0x04, (byte)b1);
            data = port.readByte();
            // a valid status byte has its fixed bits set as expected
            if ((data | 0x6c) == 0x7e) return data;
        }
        throw new IOException("Wrong format. Byte number "+b1+", Answer " + Integer.toHexString(data));
    }
    
}
