/*
 * Receives the result of a firmware update.
 */
package ru.torteza.hdw.base;

public interface UpdateListener {
    void onFailure(String errorMessage);
    void onSuccess(long timeMillis);
}
