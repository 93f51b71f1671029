/*
 * Carries the five values of a storage-information reply, which CcTalkDiagnostics builds from the
 * reply bytes in constructor order. The fields are set once in the constructor and read only
 * through private getters and toString. The four MEMORY_TYPE constants hold 0 to 3 and are never
 * compared with memoryType here.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public final class DataStorageInfo {

  private static int MEMORY_TYPE_0 = 0;

  private static int MEMORY_TYPE_1 = 1;

  private static int MEMORY_TYPE_2 = 2;

  private static int MEMORY_TYPE_3 = 3;


  /**
   * Memory type number
   */
  private int memoryType;
  private int readBlocks;
  /**
   * Number of bytes per block
   */
  private int readBytesPerBlock;
  private int writeBlocks;
  /**
   * Number of bytes per block
   */
  private int writeBytesPerBlock;

  /**
   * Stores the arguments as given with no range checks; CcTalkDiagnostics passes signed bytes, so
   * a reported 200 arrives as -56.
   */
  public DataStorageInfo(int memoryType, int readBlocks, int readBytesPerBlock, int writeBlocks, int writeBytesPerBlocks) {
    this.memoryType = memoryType;
    this.readBlocks = readBlocks;
    this.readBytesPerBlock = readBytesPerBlock;
    this.writeBlocks = writeBlocks;
    this.writeBytesPerBlock = writeBytesPerBlocks;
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
    return writeBytesPerBlock;
  }

  /**
   * Prints writeBytesPerBlock under the label writeBytesPerBlocks.
   */
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DataStorage{");
    sb.append("memoryType=").append(memoryType);
    sb.append(", readBlocks=").append(readBlocks);
    sb.append(", readBytesPerBlock=").append(readBytesPerBlock);
    sb.append(", writeBlocks=").append(writeBlocks);
    sb.append(", writeBytesPerBlocks=").append(writeBytesPerBlock);
    sb.append('}');
    return sb.toString();
  }
}
