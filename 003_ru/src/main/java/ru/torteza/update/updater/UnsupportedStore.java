/*
 * A store whose four operations each throw UnsupportedOperationException, so any attempt to locate
 * it, read its index, fetch from it or close it fails at once.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public final class UnsupportedStore implements UpdateStore
{

  @Override
  public final String getLocation()
  {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public final RemoteListInfo readIndex() throws IOException, RemoteFileNotFoundException
  {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public final void fetch(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException
  {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public final void close()
  {
    // Closing also throws, so code that closes every store after use gets this unchecked exception
    // from this one.
    throw new UnsupportedOperationException("Not supported yet."); 
  }
}
