package ru.torteza.hdw.dev.keyboard;

/**
 *  Слушатель событий клавиатуры
 */
public interface KeyListener2 {

    /**
     *  Метод для отработки символьного ввода пользователя
     */
    void onKeyChar(char keyChar);

    /**
     *  Метод для отработки управляющих команд
     */
    void onControlKey(ControlKey controlKey);
}
