package ru.torteza.hdw.dev.keyboard;

/**
 * Устройство - заглушка.
 */
public final class StubKeyboardDevice extends KeyboardDevice {

    /**
     * @return всегда 0
     */
    @Override
    public final int getKeyboardState() {
        return 0;
    }

    /**
     * Слушатель не регистрируется
     * @return всегда 0
     */
    @Override
    public final int addListener(KeyListener2 listener) {
        // The listener is dropped, so this stub never delivers key events.
        return 0;
    }
}
