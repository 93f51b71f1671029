/*
 * Source of updates: reports its location, reads the remote index, copies one item to a local file
 * with optional progress, and is closed when no longer needed.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public interface UpdateStore
{

  String getLocation();

  RemoteListInfo readIndex() throws IOException, RemoteFileNotFoundException;

  void fetch(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException;

  void close() throws IOException;
}
