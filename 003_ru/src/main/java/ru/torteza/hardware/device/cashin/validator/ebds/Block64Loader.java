/*
 * Reads firmware in 64-byte blocks and sends each one unchanged through writeBlockRaw. When the
 * file is longer than the full blocks cover, open adds one extra block, and readBlock returns that
 * block as only 32 bytes.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public final class Block64Loader extends FirmwareBlockReader {

    private boolean hasShortLastBlock = false;

    public Block64Loader(EbdsValidator api, Logger log) {
        super(api, log);
        blockSize = 64;
    }

    @Override
    public final void open(RandomAccessFile randomFile) throws IOException {
        super.open(randomFile);

        if (file.length() > (blockCount * blockSize)) {
            blockCount++;
            hasShortLastBlock = true;
        }
        log.info("Using short last block: "+hasShortLastBlock);
    }

    @Override
    public final byte[] readBlock(int blockNumber) throws IOException {
        byte[] data;
        if ((this.hasShortLastBlock) && (blockNumber == (this.blockCount - 1))) {
            // The extra block is always 32 bytes read from offset blockNumber * 64. Any bytes the
            // file cannot supply stay zero in the new array.
            data = new byte[32];
            this.file.seek((long) blockNumber * blockSize);
            this.file.read(data, 0, 32);
        } else {
            data = super.readBlock(blockNumber);
        }
        return data;
    }

    @Override
    protected final int parseBlock(byte[] data, int blockNumber) throws IOException {
        return this.device.writeBlockRaw(data, blockNumber);
    }
}
