/*
 * Describes one file to update by its name, crc, size and modification time; equality considers
 * only the crc and the name.
 */
package ru.torteza.update.updater;

import java.util.Objects;

public final class UpdateItem
{
  private String fileName;
  private long crc;
  private int size;
  private long mtime;

  public UpdateItem(String filename, long crc, int size, long mtime)
  {
    this.fileName = filename;
    this.crc = crc;
    this.size = size;
    this.mtime = mtime;
  }

  public final long getCrc()
  {
    return crc;
  }

  public final String getFileName()
  {
    return fileName;
  }

  public final int getSize()
  {
    return size;
  }

  /**
   * HttpStore.fetch compares this with the local file's lastModified to decide whether a partial
   * file may be resumed.
   */
  public final long getMtime()
  {
    return mtime;
  }

  @Override
  public final int hashCode()
  {
    return 5;
  }

  /**
   * Size and mtime are ignored, so two items with the same name and crc are equal even when those
   * fields differ.
   */
  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final UpdateItem other = (UpdateItem) obj;
    if (this.crc != other.crc) {
      return false;
    }
    return Objects.equals(this.fileName, other.fileName);
  }

  @Override
  public final String toString()
  {
    return "UpdateItem{" + "filename=" + fileName + ", crc=" + crc + ", size=" + size + ", mtime=" + mtime + '}';
  }
}
