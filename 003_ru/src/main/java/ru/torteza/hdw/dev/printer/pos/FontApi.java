package ru.torteza.hdw.dev.printer.pos;

import java.io.IOException;

/**
 * Загрузка пользовательских символов в принтер
 */
public interface FontApi {

    /**
     * Loads the bitmap of one character of the given size under the given code.
     */
    void printBitmapData(int width, int hight, byte character, byte[] bitMap) throws IOException;
}
