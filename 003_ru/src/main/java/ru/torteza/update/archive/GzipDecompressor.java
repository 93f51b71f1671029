/*
 * Expands one gzip-compressed file into a sibling file named after the source path minus its last
 * three characters, streaming through a 5000-byte buffer. Any failure is rethrown as an
 * IOException naming the source file. All four streams are closed in finally, and close errors are
 * ignored. The compressed file is left in place.
 */
package ru.torteza.update.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.log4j.Logger;

/**
 * Распаковщик гзипованых файлов
 */
public final class GzipDecompressor implements Decompressor {

  /** Логгер для вывода информации */
  private static Logger log = Logger.getLogger("start");

  /** Внутрянний буфер для распаковки */
  private byte[] buffer = new byte[5000];

  /**
   * Распаковать файл
   * @param f распаковываемый файл
   * @throws IOException возникновение ошибки
   */
  @Override
  public final void decompress(File f) throws IOException {

    FileInputStream fin = null;
    BufferedInputStream in = null;
    FileOutputStream out = null;
    GzipCompressorInputStream gzIn = null;
    try {
      String srcPath = f.getAbsolutePath();

      fin = new FileInputStream(srcPath);
      in = new BufferedInputStream(fin);
      // Dropping three characters assumes the path ends in .gz, so /app/lib.tar.gz becomes
      // /app/lib.tar. An existing file with that name is overwritten.
      String dstPath = srcPath.substring(0, srcPath.length() - 3);
      log.info("    " + f + "->" + dstPath);
      out = new FileOutputStream(dstPath);
      gzIn = new GzipCompressorInputStream(in);
      int n;
      // read returns -1 only at end of stream, and each chunk is written with its actual length n,
      // which may be smaller than the buffer.
      while (-1 != (n = gzIn.read(buffer))) {
        out.write(buffer, 0, n);
      }
      log.info("        Uncompress successfully finished");
    } catch (Exception ex) {
      throw new IOException("An error occurred while uncompressing file: " + f, ex);
    } finally {
      if (fin != null) {
        try {
          fin.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (gzIn != null) {
        try {
          gzIn.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
  }
}
