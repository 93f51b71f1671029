package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Download at the raised speed: raw 64-byte blocks; a file that is not a multiple of 64 ends with
 * a 32-byte block.
 */
class FastBlockSearcher extends BlockSearcher {
    static final int BLOCK_SIZE = 64;

    FastBlockSearcher(EbdsApi api, Logger logger) {
        super(api, logger);
    }

    @Override
    int getBlockCount() throws IOException {
        long length = file.length();
        return (int) (length / BLOCK_SIZE + (length % BLOCK_SIZE != 0 ? 1 : 0));
    }

    @Override
    int downloadBlock(int blockNumber) throws IOException {
        long offset = (long) blockNumber * BLOCK_SIZE;
        int size = (int) Math.min(BLOCK_SIZE, file.length() - offset);
        return api.fastBlockDownloadFirmware(read(offset, size), blockNumber);
    }
}
