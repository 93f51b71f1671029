/*
 * Cuts the firmware file into 32-byte blocks and hands each block, with its number, to the EBDS
 * API download call.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Download at the current speed: 32-byte blocks, sent as nibbles.
 */
class SlowBlockSearcher extends BlockSearcher {
    static final int BLOCK_SIZE = 32;

    SlowBlockSearcher(EbdsApi api, Logger logger) {
        super(api, logger);
    }

    @Override
    int getBlockCount() throws IOException {
        // Integer division drops any tail, so a 100-byte file gives 3 blocks.
        return (int) (file.length() / BLOCK_SIZE);
    }

    @Override
    int downloadBlock(int blockNumber) throws IOException {
        return api.blockDownloadFirmware(read((long) blockNumber * BLOCK_SIZE, BLOCK_SIZE), blockNumber);
    }
}
