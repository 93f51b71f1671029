/*
 * Immutable description of a memory area: its memory type code and how many blocks, of how many
 * bytes each, can be read and written. The constructor stores its arguments without checks, so any
 * range checks are the caller's.
 */
package ru.torteza.hdw.proto.cctalk;

/**
 * Data storage identifier
 */
public class DataStorage {

    /**
     * These four type codes, 0 to 3, are plain ints; memoryType is never checked against them, so
     * any other value is stored and returned as given.
     */
    public static final int MEM_TYPE_VOLATIVE_R = 0;
    public static final int MEM_TYPE_VOLATIVE_PD = 1;
    public static final int MEM_TYPE_PERMANENT_LIM = 2;
    public static final int MEM_TYPE_PERMANENT_UNLIM = 3;
    
    
    private final int memoryType;
    private final int readBlocks;
    private final int readBytesPerBlock;
    private final int writeBlocks;
    private final int writeBytesPerBlocks;

    /**
     * Argument order is memory type, read blocks, read bytes per block, write blocks, then write
     * bytes per block. Since all five are ints, a swapped pair compiles without error.
     */
    public DataStorage(int memoryType, int readBlocks, int readBytesPerBlock, int writeBlocks, int writeBytesPerBlocks) {
        this.memoryType = memoryType;
        this.readBlocks = readBlocks;
        this.readBytesPerBlock = readBytesPerBlock;
        this.writeBlocks = writeBlocks;
        this.writeBytesPerBlocks = writeBytesPerBlocks;
    }


    public int getMemoryType() {
        return memoryType;
    }

    public int getReadBlocks() {
        return readBlocks;
    }

    public int getReadBytesPerBlock() {
        return readBytesPerBlock;
    }

    public int getWriteBlocks() {
        return writeBlocks;
    }

    public int getWriteBytesPerBlocks() {
        return writeBytesPerBlocks;
    }

    @Override
    public String toString() {
        return "DataStorage{" + "memoryType=" + memoryType + ", readBlocks=" + readBlocks + ", readBytesPerBlock=" + readBytesPerBlock + ", writeBlocks=" + writeBlocks + ", writeBytesPerBlocks=" + writeBytesPerBlocks + '}';
    }
    
}
