/*
 * Callback that receives a single Integer value.
 */
package ru.torteza.cash.callback;

public interface ValueListener {

    public void onValue(Integer value);
}
