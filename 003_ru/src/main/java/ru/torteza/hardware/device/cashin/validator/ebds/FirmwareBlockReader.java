package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * Отдает блоки данных из файла прошивки и обрабатывает их. Способ обработки
 * блока определяет подкласс.
 */
abstract public class FirmwareBlockReader {
    /**
     * Размер блока
     */
    protected int blockSize;

    /** Количество блоков, на которые поделен файл */
    protected int blockCount;

    /** Файл прошивки */
    protected RandomAccessFile file;

    /** Устройство, которому отдаем блоки */
    protected EbdsValidator device;

    protected final Logger log;

    // ////////////////////////////////
    // Конструкторы
    // ////////////////////////////////
    public FirmwareBlockReader(EbdsValidator api, Logger log) {
        this.device = api;
        this.log = log;
    }

    /**
     * Запоминает файл прошивки и вычисляет количество блоков
     * 
     * @throws IOException
     */
    public void open(RandomAccessFile f) throws IOException {
        // blockSize must be set before open, because a 0 makes the division throw
        // ArithmeticException. Trailing bytes that do not fill a whole block are not counted.
        file = f;
        // Сколько блоков - поделить размер файла на размер блока без остатка
        blockCount = (int) (file.length() / blockSize);
    }

    // ////////////////////////////////
    // Остальные методы
    // ////////////////////////////////

    /**
     * Геттер количества блоков 
     * 
     * @return
     */
    public final int getBlockCount() {
        return blockCount;
    }

    /**
     * Считывает блок номером blockNumber
     * 
     * @return
     * @throws IOException
     */
    public byte[] readBlock(int blockNumber) throws IOException {
        // The buffer is always blockSize long, and bytes the read does not fill stay zero. The
        // seek offset is computed as a long, so blockNumber times blockSize does not wrap as an
        // int.
        byte[] data = new byte[blockSize];
        // Прыжок на нужное смещение
        file.seek((long)blockNumber * blockSize);
        file.read(data, 0, blockSize);
        return data;
    }

    /**
     * Обрабатывает одиночный блок. Определяется каждым потомком отдельно в 
     * зависимости от специфики хранения файла прошивки. 
     * @param buf        Считанный из файла блок
     * @param blockNumber    Номер блока (с нуля)
     * @return
     * @throws IOException
     */
    protected abstract int parseBlock(byte[] buf, int blockNumber)
            throws IOException;

    /**
     * Считывает очередной блок с помощью readBlock(), затем обрабатывает его
     * с помощью parseBlock(). Значение, возвращенное методом parseBlock(),
     * возвращается вызывающему.
     * 
     * @param blockNumber
     * @return
     * @throws IOException
     */
    public final int processBlock(int blockNumber) throws IOException {

        // Считываем блок из файла по его номеру
        byte[] buf = readBlock(blockNumber);
        // и обрабатываем специально для этого типа
        return parseBlock(buf, blockNumber);
    }

}
