/*
 * Plugs the fast two-byte-numbered download command into the inherited BlockSearcher, and adds one
 * extra block when the file has bytes beyond its whole 64-byte blocks.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Block searcher that downloads firmware in 64-byte blocks with the fast
 * download command; a trailing partial block is sent as 32 bytes.
 */
public class FastBlockSearcher extends BlockSearcher {
    private boolean shortLastBlock = false;

    public FastBlockSearcher(EbdsApi api, Logger log) {
        super(api, log);
        blockLength = 64;
    }

    @Override
    public void setFile(RandomAccessFile file) throws IOException {
        super.setFile(file);
        // Bytes left past blockCount full blocks add one final block; if blockCount is 10 for a
        // 660-byte file, the remaining 20 bytes make an eleventh block.
        if (raf.length() > blockCount * blockLength) {
            ++blockCount;
            shortLastBlock = true;
        }
        log.info("Using short last block: " + shortLastBlock);
    }

    @Override
    public byte[] getBlock(int blockNumber) throws IOException {
        byte[] data;
        // The last block is read as 32 bytes from its 64-byte-aligned offset, and any bytes past
        // the end of the file stay zero.
        if (shortLastBlock && blockNumber == blockCount - 1) {
            data = new byte[32];
            raf.seek(blockNumber * blockLength);
            raf.read(data, 0, data.length);
        } else {
            data = super.getBlock(blockNumber);
        }
        return data;
    }

    @Override
    protected int downloadData(byte[] data, int blockNumber) throws IOException {
        return api.fastBlockDownloadFirmware(data, blockNumber);
    }
}
