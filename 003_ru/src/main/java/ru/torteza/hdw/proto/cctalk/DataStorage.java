/*
 * Holds the memory layout a ccTalk device reports: the memory type, and the block count and bytes
 * per block for reading and for writing. DeviceCommands builds it from the first five bytes of a
 * 0xD8 reply. Every field is final and every getter is private, so outside this class the values
 * can be seen only through toString.
 */
package ru.torteza.hdw.proto.cctalk;

/**
 * Информация о доступных блоках памяти в ccTalk устройстве
 */
public final class DataStorage {

    private final int memoryType;
    private final int readBlocks;
    private final int readBytesPerBlock;
    private final int writeBlocks;
    private final int writeBytesPerBlocks;
    private static int VALUE_ZERO = 0;
    private static int VALUE_ONE = 1;
    private static int VALUE_TWO = 2;
    private static int VALUE_THREE = 3;
    
    /**
     * Values are stored as given, with no range checks; a reply byte of 0xFF arrives here as -1.
     */
    public DataStorage(int memoryType, int readBlocks, int readBytesPerBlock, int writeBlocks, int writeBytesPerBlocks) {
        this.memoryType = memoryType;
        this.readBlocks = readBlocks;
        this.readBytesPerBlock = readBytesPerBlock;
        this.writeBlocks = writeBlocks;
        this.writeBytesPerBlocks = writeBytesPerBlocks;
    }

    private int getMemoryType() {
        return memoryType;
    }

    private int getReadBlocks() {
        return readBlocks;
    }

    private int getReadBytesPerBlock() {
        return readBytesPerBlock;
    }

    private int getWriteBlocks() {
        return writeBlocks;
    }

    private int getWriteBytesPerBlock() {
        return writeBytesPerBlocks;
    }

    @Override
    public final String toString() {
        return "DataStorage{" +
                "memoryType=" + memoryType +
                ", readBlocks=" + readBlocks +
                ", readBytesPerBlock=" + readBytesPerBlock +
                ", writeBlocks=" + writeBlocks +
                ", writeBytesPerBlocks=" + writeBytesPerBlocks +
                '}';
    }
}
