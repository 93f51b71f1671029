package ru.torteza.io;

/**
 * Told of every block of bytes that a port has written.
 */
public interface WriteListener {

    void write(byte... data);
}
