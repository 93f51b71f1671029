/*
 * Single-method callback that receives one message string per call.
 */
package ru.torteza.input.model.advanced.actions.request;

public interface MessageCallback {
    void onMessage(String message);
}
