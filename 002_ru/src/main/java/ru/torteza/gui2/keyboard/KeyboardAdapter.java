/*
 * No-op implementation of every KeyboardListener callback. Subclasses override only the events
 * they need.
 */
package ru.torteza.gui2.keyboard;

public abstract class KeyboardAdapter implements KeyboardListener {

    @Override
    public void onKeyPress(char key) {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onClearLast() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onEnter() {

    }
}
