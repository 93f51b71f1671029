/*
 * Callback receiving a success or failure outcome as a message string.
 */
package ru.torteza.cash.callback;

public interface MessageListener {

    public void onSuccess(String message);

    public void onFailure(String message);

}
