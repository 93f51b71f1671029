package ru.torteza.hdw.dev.keyboard;

/**
 *  Пустая реализация {@link KeyListener2}
 */
public abstract class KeyListenerAdapter implements KeyListener2 {
    /**
     *  Игнорирует печатные символы
     */
    @Override
    public void onKeyChar(char key) {
    }
    /**
     *  Игнорирует управляющие клавиши
     */
    @Override
    public void onControlKey(ControlKey controlKey) {
    }
}
