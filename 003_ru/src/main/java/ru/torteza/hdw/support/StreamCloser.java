/*
 * Closes each given Closeable in order, skipping nulls; an IOException from one close does not
 * stop the rest.
 */
package ru.torteza.hdw.support;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {

  private StreamCloser() {
  }

  public static void closeAll(Closeable... closes) {
    for (Closeable c : closes) {
      if (c != null) {
        try {
          c.close();
        } catch (IOException e) {
        }
      }
    }
  }

}
