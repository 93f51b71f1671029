/*
 * Callback that gets a box's id and its new state.
 */
package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.storage.cash.BoxId;

public interface BoxStateListener {

    void onChange(BoxId bi, BoxState nextState);

}
