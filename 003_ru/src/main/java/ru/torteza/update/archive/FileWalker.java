package ru.torteza.update.archive;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Обходчик каталогов, собирающий файлы, прошедшие фильтры
 */
public final class FileWalker extends DirectoryWalker<File> {

  /**
   * Конструктор
   * @param dirFilter фильтр каталогов
   * @param fileFilter фильтр файлов
   */
  public FileWalker(IOFileFilter dirFilter, IOFileFilter fileFilter) {

    super(dirFilter, fileFilter, -1);
  }

  /**
   * Получить список всех файлов, прошедших фильтры
   * @param startDirectory каталог начала поиска
   * @return список файлов
   * @throws IOException ошибка обхода каталогов
   */
  public final LinkedList<File> listFiles(File startDirectory) throws IOException {

    LinkedList<File> files = new LinkedList<File>();
    walk(startDirectory, files);
    return files;
  }

  /**
   * Добавить найденный файл в результаты
   */
  protected final void handleFile(File file, int depth, Collection<File> results) throws IOException {

    results.add(file);
  }
}
