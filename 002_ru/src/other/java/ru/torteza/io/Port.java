package ru.torteza.io;

import java.io.IOException;

/**
 * Интерфейс для нативных окружений работы с портами
 * Linux/Windows
 */
public interface  Port {
    /**
     * Получить из устройства интерфейса
     * @return имя порта
     */
    String getName();

    /**
     * В строчное представление
     * @return имя порта
     */
    String asStr();

    /**
     * Получить тип работы порта
     * @return тип порта
     */
    PortType getType();

    /**
     * Производит открытие порта
     * 
     * @throws PortNotExistException - если в принципе это устройство отсутствует
     * @throws WrongTypePortException - ошибка при несоответствии параметров интерфейса
     * @throws PortBusyException - ошибка при том, что в устройсиве занято и не может быть открыто
     * @throws IOException - выход за границы чтения, записи/чтения при неинициализированном порте
     */
    void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

    /**
     * Закрывает порт
     */
    void close();
    /**
     * Переоткрывает порт
     * 
     * @throws PortNotExistException
     * @throws WrongTypePortException
     * @throws PortBusyException
     * @throws IOException
     */
    void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;
    /**
     * Проверка - открыт порт или нет 
     * @return boolean-значение 
     */
    boolean isOpen();

    /**
     * Установка таймаута для дожидания операции
     * 
     * @param timeout таймаут
     * @throws IOException
     */
    void setTimeout(int timeout) throws IOException;

    /**
     * Возвращает количество байт в буфере, ожидающих чтения
     * 
     * @return количество байт
     * @throws IOException
     */
    int avaliable() throws IOException;
    /**
     * Немедленно пытается считать все доступные в буфере байты
     * 
     * @return массив байт
     * @throws IOException
     */
    byte [] tryRead() throws IOException;
    /**
     * Немедленно пытается считать allsize доступных в буфере байт
     * @param allsize длина
     * @return возвратный массив
     * @throws IOException
     */
    byte [] tryRead(int allsize) throws IOException;
    /**
     * ожидает и возвращает все данные, поступающие в порт
     * 
     * @return возвратный массив байт
     * @throws IOException
     */
    byte [] read() throws IOException;

    /**
     * ожидает и возвращает ровно need байт
     * 
     * @param need необходимое количество байт
     * @return возвратный массив байт
     * @throws IOException
     */
    byte [] read(int need) throws IOException;

    /**
     * Вызов {@link read(int, byte, int)}
     * 
     * @param need необходимое количество байт
     * @param startByte
     * @return возвратный массив байт
     * @throws IOException 
     */
    byte [] read(int need, byte startByte) throws IOException;

    /**
     * ожидает и возвращает ровно need байт, 
     * предварительно удалив все лишние байты перед стартовым
     * 
     * @param need
     * @param startByte
     * @param depth
     * @return возвратный массив байт
     * @throws IOException
     */
    byte [] read(int need, byte startByte, int depth) throws IOException;

    /**
     * читает байты и передает их в storage, пока он их принимает,
     * после чего возвращает его результат
     * 
     * @param map экземпляр Storage
     * @return возвратный массив байт
     * @throws IOException
     */
    byte [] read(Storage map) throws IOException;

    /**
     * ожидает и возвращает один байт из порта
     * 
     * @return байт-значение
     * @throws IOException
     */
    int readByte() throws IOException;

    /**
     * Записывает Дамп HEX
     * 
     * @param data массив байтов
     * @throws IOException
     */
    void write(byte ... data) throws IOException;

    /**
     * Записывает Дамп один байт
     * 
     * @param data байт для записи
     * @throws IOException
     */
    void write(byte data) throws IOException;
}
