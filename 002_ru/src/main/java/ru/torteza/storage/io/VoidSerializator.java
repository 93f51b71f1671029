package ru.torteza.storage.io;

import java.io.Serializable;

/**
 * Пустой сериализатor. Ничего не записывает и при чтении всегда
 * возвращает null.
 */
public class VoidSerializator extends Serializator{
    @Override
    public void writeObject(Serializable object) {}

    @Override
    public Object readObject() {
        return null;
    }

    /**
     * Declares no IOException, so closing never fails.
     */
    @Override
    public void close() {}
}
