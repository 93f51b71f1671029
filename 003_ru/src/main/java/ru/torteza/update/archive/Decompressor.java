package ru.torteza.update.archive;

import java.io.File;
import java.io.IOException;

/**
 * Общее API для всех распаковщиков
 */
public interface Decompressor {

  /**
   * Распаковать файл
   * @param f распаковываемый файл
   * @throws IOException возникновение ошибки
   */
  void decompress(File f) throws IOException;
}
