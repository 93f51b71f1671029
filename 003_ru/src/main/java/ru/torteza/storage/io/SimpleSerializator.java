package ru.torteza.storage.io;

import java.io.File;
import java.io.Serializable;

/**
 * Keeps one object in one file, written whole on each write; a missing or unreadable file reads
 * as no data.
 */
public class SimpleSerializator<T extends Serializable> extends Serializator {

    private final File file;

    public SimpleSerializator(File file) {
        if (file == null) {
            throw new NullPointerException("File is null");
        }
        this.file = file;
    }

    @Override
    public void writeObject(Serializable object) {
        writeObjectByStream(object, file);
    }

    @Override
    public Object readObject() {
        return readObjectByStream(file);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "SimpleSerializator{" + file + '}';
    }
}
