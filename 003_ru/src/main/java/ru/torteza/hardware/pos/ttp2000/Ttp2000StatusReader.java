/*
 * Builds a PosStatus from two queries on the shared port: the state query 1B 05 01 is sent first,
 * then the readiness query 1B 05 02.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

final class Ttp2000StatusReader implements PosStatusProvider {
    private final BidirectionPort port;
    private final Logger logger;

    public Ttp2000StatusReader(BidirectionPort port, Logger log) {
        this.port = port;
        this.logger = log;
    }

    /**
     * Reads the printer state and its readiness flag.
     */
    @Override
    public PosStatus getStatus() throws IOException {
        int state;
        boolean readiness;

        int printerState = readState();
        // Device state 0 maps to 0 and 3 maps to 1; any other state is logged as hex and maps to
        // -7.
        switch (printerState) {
            case 0:
                state = 0;
                break;
            case 3:
                state = 1;
                break;
            default:
                logger.info("Another state: {}", ByteUtil.toHexByte(new int[] {printerState}));
                state = -7;
        }

        readiness = isReady();

        return new PosStatus(state, readiness ? 1 : 0);
    }

    private boolean isReady() throws IOException {
        //проверка готовности
        port.write((byte)0x1b, (byte)0x05, (byte)0x02);
        int res;
        // Any nonzero reply byte counts as ready.
        if ((res = port.readByte()) != 0)
            return true;
        return false;
    }

    private int readState() throws IOException {
        //проверка состояния
        port.write((byte)0x1b, (byte)0x05, (byte)0x01);
        int res;
        // A first byte of 0x06 stands for state 0. Otherwise that byte is dropped and the next one
        // is the state, so replies 0x15 then 0x03 yield 3, which becomes status 1.
        if ((res = port.readByte()) == 0x06)
            //emulate 0 state
            return 0;
        else
            return port.readByte();
    }

}
