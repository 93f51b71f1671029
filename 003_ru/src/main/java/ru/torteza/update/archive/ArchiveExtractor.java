/*
 * Decompresses update payloads in place under an application directory in two passes. The first
 * pass expands every .gz and .bz2 file it finds next to the original. The second walk then finds
 * .tar files, including any the first pass just produced, and unpacks each into its own folder.
 * Both walks skip directories named img, update and log. A failure on one file is logged and the
 * loop moves on, while a search failure ends only that pass.
 */
package ru.torteza.update.archive;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

/**
 * Класс распаковщика архивов
 */
public final class ArchiveExtractor {

  /** Логгер для вывода информации */
  private static final Logger log = Logger.getLogger("update");

  /**
   * Извлечь все архивы
   * @param appDir путь к расположению приложения
   */
  public static void extractArchives(final File appDir) {

    log.info("Start decompress files");
    IOFileFilter arcFilter = FileFilterUtils.makeFileOnly(
      FileFilterUtils.or(FileFilterUtils.suffixFileFilter(".gz"),FileFilterUtils.suffixFileFilter(".bz2")
    ));
    IOFileFilter tarFilter = FileFilterUtils.makeFileOnly(FileFilterUtils.suffixFileFilter(".tar"));
    IOFileFilter dirFilter = FileFilterUtils.notFileFilter(FileFilterUtils.makeDirectoryOnly(
      FileFilterUtils.or(FileFilterUtils.nameFileFilter("img"), FileFilterUtils.nameFileFilter("update"),FileFilterUtils.nameFileFilter("log")
    )));
    LinkedList<File> files;
    log.info("Search 'gz' and 'bz2' files");
    // The compressed originals are not removed by this pass; only TarDecompressor deletes its
    // archive after unpacking.
    FileWalker walker = new FileWalker(dirFilter, arcFilter);
    try {
      files = walker.listFiles(appDir);
      if (files.size() != 0) {
        GzipDecompressor gzipDecompressor = new GzipDecompressor();
        Bzip2Decompressor bzip2Decompressor = new Bzip2Decompressor();
        for (File f : files) {
          try {
            // The suffix is checked again because arcFilter accepts both kinds. For example,
            // a.tar.gz goes to gzip and yields a.tar, which the tar pass below then picks up.
            if (f.getAbsolutePath().endsWith(".gz")) {
              gzipDecompressor.decompress(f);
            } else if (f.getAbsolutePath().endsWith(".bz2")){
              bzip2Decompressor.decompress(f);
            }
          } catch (Exception ex) {
            log.error("Error while decompressing: " + ex.getMessage());
          }
        }
      } else {
        log.info("Nothing todo");
      }
    } catch (IOException ex) {
      log.error("Error while serching: " + ex.getMessage());
    }
    log.info("Search 'tar' files");
    // This second walk must come after the first so that archives like x.tar.gz are fully unpacked
    // in one run.
    walker = new FileWalker(dirFilter, tarFilter);
    try {
      files = walker.listFiles(appDir);
      if (files.size() != 0) {
        TarDecompressor tarDecompressor = new TarDecompressor();
        for (File f : files) {
          try {
            tarDecompressor.decompress(f);
          } catch (Exception ex) {
            log.error("Error while decompressing: " + ex.getMessage());
          }
        }
      }
    } catch (IOException ex) {
      log.error("Error while serching: " + ex.getMessage());
    }
  }
}
