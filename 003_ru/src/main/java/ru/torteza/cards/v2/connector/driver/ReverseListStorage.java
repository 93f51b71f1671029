package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps pending items in memory and hands them back newest first, removing each one as it is
 * returned.
 */
public class ReverseListStorage<T extends Serializable> {

    private final List<T> data = new CopyOnWriteArrayList<T>();

    public ReverseListStorage() {        
    }

    /**
     * The file argument is ignored, and nothing is persisted.
     */
    @Deprecated
    public ReverseListStorage(File f) throws IOException {        
    }

    public boolean hasReverse() {
        if (!data.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public void addReverse(T req) {
        data.add(req);
    }

    /**
     * Synchronized so that the empty check and the removal happen together between concurrent
     * getReverse and clear calls. Returns null when nothing is pending.
     */
    public synchronized T getReverse() {
        if (!data.isEmpty()) {
            return data.remove(data.size()-1);
        } else {
            return null;
        }
    }

    public synchronized void clear() {
        data.clear();
    }
}
