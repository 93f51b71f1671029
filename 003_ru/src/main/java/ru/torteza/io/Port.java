package ru.torteza.io;

import java.io.IOException;

/**
 * Интерфейс порта
 *
 *
 */
public interface Port {
    String getName();
    String asStr();
    PortType getType();

    /**
     * Открывает порт
     *
     * @throws PortNotExistException если устройство не существует
     * @throws WrongTypePortException если устройство не является последовательным портом
     * @throws PortBusyException если порт используется другим приложением
     * @throws IOException любая ошибка ввода-вывода в системе
     */
    void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    /**
     * Закрывает порт
     */
    void close();

    /**
     * Переоткрывает порт
     *
     */
    void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    /**
     * Проверяет, открыт ли порт
     * @return true, если порт открыт
     */
    boolean isOpen();

    /**
     * Устанавливает таймаут на порту в ms
     * @param milliseconds таймаут
     * @throws IOException
     */
    void setTimeout(int milliseconds) throws IOException;

    /**
     * Возвращает количество доступных для чтения байтов
     * @return количество доступных для чтения байтов
     */
    int avaliable() throws IOException;

    /**
     * Пытается прочесть все доступные на данный момент байты, не блокируясь.
     * @return byte[]
     * @throws IOException
     */
    byte[] tryRead() throws IOException;

    /**
     * Пытается прочесть указанное количество байтов, не блокируясь
     * @param count кол-во
     * @return byte[]
     * @throws IOException
     */
    byte[] tryRead(int count) throws IOException;

    /**
     * Пытает прочесть все доступные байты с возможной блокировкой
     * @return byte[]
     * @throws IOException
     */
    byte[] read() throws IOException;

    /**
     * Читает столько байтов сколько запрошено с возможной блокировкой
     * @param count кол-во
     * @return byte[]
     * @throws IOException
     */
    byte[] read(int count) throws IOException;

    /**
     * Читает столько байтов, сколько запрошено.
     * @param count кол-во
     * @return byte[]
     * @throws IOException
     */
    byte[] read(int count, byte stopBytes) throws IOException;

    /**
     * Variant of read(count, stopBytes) that also takes a timeout in milliseconds.
     */
    byte[] read(int count, byte stopBytes, int msTimeout) throws IOException;

    /**
     * The strategy drives the read: its feed returns true to ask for another byte and false when
     * the frame is complete, and result() then gives the frame.
     */
    byte[]  read(ReadStrategy readStrategy) throws IOException;

    /**
     * Читает байт или -1 если поток исчерпан (конец файла)
     * @return byte или -1
     * @throws IOException
     */
    int readByte() throws IOException;

    /**
     * ПИшет байты в порт
     * @param bytes данные
     * @throws IOException если произошла ошибка записи пакета
     */
    void write(byte... bytes) throws IOException;
    /**
     * Single-byte form of write(byte...).
     */
    void write(byte b) throws IOException;
}
