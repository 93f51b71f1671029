/*
 * Callback that receives one text message per onMessage call.
 */
package ru.torteza.hdw;

public interface MessageListener {
    void onMessage(String message);
}
