package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

/**
 * Интерфейс доступа к символьному интерфейсу нижнего уровня
 */
public interface PrinterReader {
    /**
     * Читает ответ на запрос
     *
     * @return - прочитанный ответ
     */
    String readReply() throws IOException;

    /**
     * Читает статус
     *
     * @return статус
     */
    String readStatus() throws IOException;

    /**
     * Читает ошибку
     *
     * @return ошибка
     */
    String readError() throws IOException;

    /**
     * Читает данные
     *
     * @return принятые данные
     */
    String readData() throws IOException;
}
