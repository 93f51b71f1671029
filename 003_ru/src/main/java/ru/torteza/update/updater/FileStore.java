/*
 * Serves updates from a local directory: readIndex parses a list.crc file in it, and fetch copies
 * the item's file of the same name to the destination.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public final class FileStore implements UpdateStore
{
  /**
   * Directory that holds list.crc and the item files; the constructor rejects null.
   */
  private File dir;

  public FileStore(File path)
  {
    if (path == null) {
      throw new NullPointerException("Path");
    }
    this.dir = path;
  }

  @Override
  public final String getLocation()
  {
    return dir.getAbsolutePath();
  }


  @Override
  public final RemoteListInfo readIndex() throws IOException, RemoteFileNotFoundException
  {
    String content;
    // The whole content must be three space-separated digit groups, so 12 3 456 gives
    // RemoteListInfo(12, 3, 456); a trailing line break or any extra space fails the match and
    // throws.
    if ((content = FileUtils.readFileToString(new File(dir, "list.crc"))) != null && !content.isEmpty() && content.matches("^(\\d+) (\\d+) (\\d+)$")) {
      String[] dt = content.split(" ");
      return new RemoteListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
    } else {
      throw new IOException("Data not correct");
    }
  }

  @Override
  public final void fetch(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException
  {
    if (item == null) {
      throw new NullPointerException("UpdateItem");
    }
    if (dest == null) {
      throw new NullPointerException("Dest");
    }
    FileUtils.copyFile(new File(dir, item.getFileName()), dest);
  }

  @Override
  public final void close()
  {
  }
}
