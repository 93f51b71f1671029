/*
 * Copies an update directory tree over a destination directory, skipping every file named list.xml
 * and logging the start and the end. It then terminates the JVM with status 0.
 */
package ru.torteza.update.archive;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

/**
 * Копировщик файлов
 */
public final class UpdateCopier {

  /** Логгер для вывода информации */
  private static final Logger log = Logger.getLogger("update");

  /**
   * Скопировать обновление
   * @param src каталог источника
   * @param dst каталог назначения
   */
  private static void copyUpdate(final File src, final File dst) {

    try {
      log.info("=== Start update ==========================================");
      log.info("Source      : " + src.getAbsolutePath());
      log.info("Destination : " + dst.getAbsolutePath());
      // A missing or non-directory source skips the copy, but the finish line is still logged and
      // the process still exits.
      if (src.exists() && src.isDirectory()) {
        try {
          // makeFileOnly limits the exclusion to files, so a directory named list.xml is still
          // copied.
          IOFileFilter ff = FileFilterUtils.notFileFilter(FileFilterUtils.makeFileOnly(
            FileFilterUtils.or(FileFilterUtils.nameFileFilter("list.xml"))
          ));
          FileUtils.copyDirectory(src, dst, ff);
          log.info("Copying files completed");
          log.info("Exit flag created");
        } catch (IOException ex) {
          log.error("An error occurred while updating", ex);
        }
      }
      log.info("=== Update finished =======================================");
    } catch (Throwable tw) {
      // перехватываем любые ошибки
      log.error(tw, tw);
    }

    System.exit(0);
  }
}
