/*
 * Result of checking for updates: total size, number of files and the names to download, which
 * UpdateWorker passes to the policy, listeners and downloader.
 */
package ru.torteza.update.updater;

import java.util.List;

public final class UpdateSize
{
  private int size;
  private int count;
  private List<String> files;

  public UpdateSize(int size, int count, List<String> files)
  {
    this.size = size;
    this.count = count;
    this.files = files;
  }

  public final int getCount()
  {
    return count;
  }

  public final int getSize()
  {
    return size;
  }

  public final List<String> getFiles()
  {
    return files;
  }

  @Override
  public final String toString()
  {
    return "UpdateSize{" + "size=" + size + ", count=" + count + ", files=" + files + '}';
  }
}
