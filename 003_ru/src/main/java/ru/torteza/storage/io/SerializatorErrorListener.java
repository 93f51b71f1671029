package ru.torteza.storage.io;

/**
 * Told about each error of reading or writing a stored object.
 */
public interface SerializatorErrorListener {

    void onError(Exception ex);
}
