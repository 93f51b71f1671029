/*
 * Base for reading a firmware file in fixed-size blocks and handing each block to a
 * subclass-specific download step over EbdsApi.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public abstract class BlockSearcher {

    protected EbdsApi api;
    protected int blockLength;
    protected RandomAccessFile raf;
    protected int blockCount;
    protected final Logger log;

    public BlockSearcher(EbdsApi api, Logger log) {
        this.api = api;
        this.log = log;
    }

    public void setFile(RandomAccessFile file) throws IOException {
        this.raf = file;
        // blockLength must be set first; the count rounds down, so 1000 bytes with blockLength 256
        // gives 3 blocks and the trailing 232 bytes are left out.
        blockCount = (int) (raf.length() / blockLength);
    }

    public int getBlockCount() {
        return blockCount;
    }

    public byte[] getBlock(int blockNumber) throws IOException {
        byte[] b = new byte[blockLength];
        raf.seek(blockNumber * blockLength);
        raf.read(b, 0, blockLength);
        return b;
    }

    protected abstract int downloadData(byte[] data, int blockNumber) throws IOException;

    public int downloadBlock(int blockNumber) throws IOException {
        // Reads block n at offset n times blockLength, then returns whatever the subclass download
        // reports.
        byte[] b = getBlock(blockNumber);
        return downloadData(b, blockNumber);
    }
}
