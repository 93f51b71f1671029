package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Sends a firmware file to the validator block by block. downloadBlock returns the next block
 * number, or -(n + 1) when the device asks for block n again.
 */
abstract class BlockSearcher {
    protected final EbdsApi api;
    protected final Logger logger;
    protected RandomAccessFile file;

    BlockSearcher(EbdsApi api, Logger logger) {
        this.api = api;
        this.logger = logger;
    }

    void setFile(RandomAccessFile file) {
        this.file = file;
    }

    abstract int getBlockCount() throws IOException;

    abstract int downloadBlock(int blockNumber) throws IOException;

    /** Reads length bytes of the file from offset. */
    protected byte[] read(long offset, int length) throws IOException {
        byte[] data = new byte[length];
        file.seek(offset);
        file.readFully(data);
        return data;
    }
}
