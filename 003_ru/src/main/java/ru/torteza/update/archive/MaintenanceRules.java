package ru.torteza.update.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Обработчик файла списка обслуживания приложения
 */
public final class MaintenanceRules {

  /** Логгер для вывода информации */
  private static final Logger log = Logger.getLogger("update");

  /** Команда удаления файла */
  private static String removeCommand = "rm";

  /** Команда удаления файла из каталога приложения и из каталога обновления */
  private static String removeUpdateCommand = "rmu";

  /** Команда переноса файла */
  private static String moveCommand = "mv";

  /**
   * Применить правила сопровождения приложения
   * @param appDir каталог приложения
   * @param updateDir каталог обновления
   */
  public final boolean applyRules(final File appDir, final File updateDir) {

    boolean success = true;
    
    log.info("Start software maintenance");
    
    try {
      List<String> lines = FileUtils.readLines(new File(updateDir, "maintenance.rules"));
      if (lines.size() > 0) {
        for (String line : lines) {
          log.debug("Process rule: " + line);
          String[] rule = line.trim().split(" ");
          if (rule.length == 2) {
            if (removeCommand.equals(rule[0])) {
              // удаление файла
              success &= removeFile(new File(appDir, rule[1]));
            } else if (removeUpdateCommand.equals(rule[0])) {
              // удаление файла в каталоге приложения и в каталоге обновления
              success &= removeFile(new File(appDir, rule[1]));
              removeFile(new File(updateDir, rule[1]));
              // результат удаления из каталога обновления в success не учитывается
            } else {
              log.error("Unknown action: " + rule[0] + ", skip");
            }
          } else {
            log.info("Rule not correct");
          }
        }
      } else {
        log.info("Noting to do");
      }
    } catch (IOException ex) {
      log.info("Maintenance rules not found");
    }

    return success;
  }

  private static boolean removeFile(final File file) {

    log.debug("    Try to remove file: " + file.getAbsolutePath());
    if (file.exists()) {
      if (!file.delete()) {
        log.error("Error on delete file, reset file & set flag 'delete on exit'");
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
          file.deleteOnExit();
          return false;
        } finally {
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
        file.deleteOnExit();
        return false;
      } else {
        log.debug("    File deleted");
      }
    } else {
      log.debug("    File not exist: " + file.getAbsolutePath());
    }
    return true;
  }
}
