/*
 * Wraps a serializer with a cache of the last object read or written.
 */
package ru.torteza.storage.io;

import java.io.Serializable;

public class ObjectIO<T extends Serializable> {
    private Serializator serilizator;

    private T data;
    private boolean readed;

    public ObjectIO(Serializator serilizator) {
        if (serilizator == null)
            throw new NullPointerException("Serilizator must be set");

        this.serilizator = serilizator;
    }

    /**
     * The disk is read at most once. After the first read the readed flag makes later calls return
     * the cached value, even a null one, until write replaces it. After erasure the cast is
     * checked only against Serializable.
     */
    public synchronized T read() {
        if (readed || data != null)
            return data;

        readed = true;
        try {
            data = (T) serilizator.readObject();
        } catch (ClassCastException ex) {
            data = null;
        }
        return data;
    }

    /**
     * With reset, the value is still returned, but both files and the cache are overwritten with
     * null.
     */
    public synchronized T read(boolean reset){
        T res = read();
        if (reset)
            write(null);
        return res;
    }

    public synchronized T read(T def) {
        T res;
        if ((res = read()) != null)
            return res;
        return def;
    }

    public synchronized T read(T def, boolean reset) {
        T res = read();
        if (reset)
            write(null);
        if (res != null)
            return res;
        return def;
    }

    public synchronized void write(T t) {
        data = t;
        serilizator.writeObject(t);
    }
}
