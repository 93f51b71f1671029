/*
 * Bytes are fed one at a time; false from feed marks the read complete, and result then gives the
 * bytes.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Интерфейс стратегии чтения
 */
public interface ReadStrategy {
    boolean feed(byte b, BasePort port) throws IOException;
    byte[] result();
}
