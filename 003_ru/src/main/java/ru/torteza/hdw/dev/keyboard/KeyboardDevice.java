/*
 * Abstract keyboard reached through one shared static instance that setInstance replaces;
 * getInstance returns null until setInstance has been called.
 */
package ru.torteza.hdw.dev.keyboard;

public abstract class KeyboardDevice {


    private static KeyboardDevice instance;

    public static KeyboardDevice getInstance() {
        return instance;
    }

    public static void setInstance(KeyboardDevice keyboard) {
        instance = keyboard;
    }

    public abstract int getKeyboardState();

    public abstract int addListener(KeyListener2 listener);
}
