/*
 * Caches one object in memory, loading it from the serializer on first access and writing every
 * new value through to it.
 */
package ru.torteza.storage.io;

import java.io.Serializable;

public class ObjectDataStore<T extends Serializable> {

    private final ObjectIO<T> objectIO;

    private T data;

    public ObjectDataStore(Serializator serializator) {
        if (serializator == null) throw new NullPointerException("Serializator must be not null");
        this.objectIO = new ObjectIO<>(serializator);
    }

    public synchronized T get() {
        load();
        return data;
    }

    public synchronized T get(T def) {
        load();
        if (data != null) return data;
        return def;
    }

    public synchronized void set(T value) {
        load();
        data = value;
        objectIO.write(data);
    }

    /**
     * Loads only while the cached value is null. After set(null), the next get asks ObjectIO
     * again, which returns its own cached null without touching the files.
     */
    private void load() {
        if (data == null)
            data = objectIO.read();
    }
}
