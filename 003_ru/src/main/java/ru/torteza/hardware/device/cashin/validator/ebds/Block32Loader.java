/*
 * Sends each 32-byte firmware block through writeBlockNibbles and passes its result back: the next
 * block number, or a negative value after a NAK.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

public final class Block32Loader extends FirmwareBlockReader {
    public Block32Loader(EbdsValidator api, Logger log) {
        super(api, log);
        this.blockSize = 32;
    }

    @Override
    protected final int parseBlock(byte[] data, int blockNumber) throws IOException {
        return this.device.writeBlockNibbles(data, blockNumber);
    }
}
