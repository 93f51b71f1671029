package ru.torteza.input.model.advanced.actions.validator.sequence.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.torteza.input.model.util.FileUtils2;

/**
 * Последовательность, хранимая в файле. В файле хранится
 * только последнее значение последовательности (long)
 */
public final class FileSequence implements Sequence {
    /**
     * Файл последовательности
     */
    private File file;
    /**
     * Последнее записанное значение в файл
     */
    private long counter;

    /**
     * Конструктор
     *
     * @param sequencePath путь до файла последовательности
     */
    public FileSequence(String sequencePath) throws Exception {
        this.file = FileUtils2.ensureFile(sequencePath);
        this.counter = 0L;

        FileInputStream fis = null;
        DataInputStream input = null;
        try {
            // An empty file makes readLong throw EOFException, so a new sequence starts at 0;
            // any other read error is rethrown.
            fis = new FileInputStream(this.file);
            input = new DataInputStream(fis);
            counter = input.readLong();
        } catch (IOException e) {
            // проблемы с файлом
            if (this.file.length() != 0L) {
                throw e;
            }
        } finally {
            FileUtils2.closeQuietly(input);
            FileUtils2.closeQuietly(fis);
        }
    }

    /**
     * Счётчик последовательности
     *
     * @return Возвращает следующее значение
     */
    @Override
    public final synchronized long next() throws Exception {
        // The file is written before the in-memory counter moves, so a failed write leaves
        // current() unchanged.
        writeValue(counter + 1);
        counter++;
        return counter;
    }

    /**
     * Получение текущего значения последовательности
     *
     * @return Возвращает текущее значение
     */
    @Override
    public final synchronized long current() {
        return counter;
    }

    /**
     * Задать значение последовательности
     *
     * @param value значение
     */
    @Override
    public final synchronized void set(long value) throws Exception {
        // Here the counter changes first, so it holds the new value even if the write then fails.
        counter = value;
        writeValue(value);
    }

    /**
     * Записать значение в файл
     *
     * @param value значение
     */
    private void writeValue(long value) throws Exception {
        FileOutputStream fis = null;
        DataOutputStream output = null;
        try {
            // Opening without append truncates the file, so it only ever holds the one eight-byte
            // big-endian long.
            fis = new FileOutputStream(this.file);
            output = new DataOutputStream(fis);
            output.writeLong(value);
        } finally {
            FileUtils2.closeQuietly(fis);
            FileUtils2.closeQuietly(output);
        }
    }
}
