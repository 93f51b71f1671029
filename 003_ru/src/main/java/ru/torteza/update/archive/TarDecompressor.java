/*
 * Unpacks a tar archive into the directory that holds it, recreating directory entries and writing
 * each file entry's bytes, then deletes the archive. Every entry path goes through resolveEntry so
 * it stays inside that directory. Any error while reading or writing is wrapped in an IOException
 * naming the archive and rethrown, and in that case the archive is not deleted. A failed deletion
 * is only logged.
 */
package ru.torteza.update.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Logger;

/**
 * Распаковщик тарованых файлов
 */
public final class TarDecompressor implements Decompressor {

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

    log.info("    " + f);
    // A bare relative name has no parent and gives null here, which resolveEntry treats as the
    // current directory.
    String srcPath = f.getParent();
    FileInputStream fin = null;
    BufferedInputStream in = null;
    TarArchiveInputStream gzIn = null;
    try {
      fin = new FileInputStream(f);
      in = new BufferedInputStream(fin);
      gzIn = new TarArchiveInputStream(in);
      TarArchiveEntry tae;
      while ((tae = gzIn.getNextTarEntry()) != null) {
        log.info("        ->" + tae.getName() + ", size=" + tae.getSize());
        if (tae.isDirectory()) {
          File dir = resolveEntry(srcPath, tae.getName());
          dir.mkdirs();
        } else {
          // Parent directories are not created for file entries, so they must already exist or
          // appear as earlier directory entries; otherwise opening the output fails and the whole
          // archive aborts.
          File nf = resolveEntry(srcPath, tae.getName());
          FileOutputStream out = null;
          try {
            out = new FileOutputStream(nf);
            int n;
            // On a tar stream, read stops at the end of the current entry, so this loop copies
            // exactly one entry's content.
            while (-1 != (n = gzIn.read(buffer))) {
              out.write(buffer, 0, n);
            }
          } finally {
            if (out != null) {
              try {
                out.close();
              } catch (IOException ex) {
                // ignore
              }
            }
          }
        }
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
      if (gzIn != null) {
        try {
          gzIn.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
    if (f.delete()) {
      log.info("        Tar archive successfully removed");
    } else {
      log.info("        An error occurred while removing the tar archive");
    }
  }

  /**
   * Canonical paths resolve .. and symbolic links, and the result must equal the base or start
   * with the base plus a separator. With base /app, the entry ../etc/x resolves to /etc/x and is
   * rejected, and ../app2/x is rejected too because the prefix is /app/.
   */
  private static File resolveEntry(String basePath, String name) throws IOException {

    File target = new File(basePath, name);
    String base = new File(basePath == null ? "." : basePath).getCanonicalPath();
    String resolved = target.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!resolved.equals(base) && !resolved.startsWith(prefix)) {
      throw new IOException("Entry is outside of the target directory: " + name);
    }
    return target;
  }
}
