/*
 * Keeps a set in memory, read once through ObjectIO on first use and written back in full through
 * the same ObjectIO. Both add methods always write, and remove writes only when the element was
 * present. Every public method is synchronized on the instance, so loading, changing and writing
 * run as one step.
 */
package ru.torteza.storage.io;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Хранит множество элементов и сохраняет его через сериализатор после каждого изменения.
 */
public class SetDataStore<T> {
    private final ObjectIO<HashSet<T>> objectIO;
    private HashSet<T> data;

    public SetDataStore(Serializator serializator) {
        if (serializator == null) throw new IllegalArgumentException("Serializator must be not null");
        objectIO = new ObjectIO<>(serializator);
    }

    public synchronized Set<T> get(){
        load();
        // Returns an unmodifiable copy, so later adds or removes do not show through it and
        // callers cannot change the stored set.
        return Collections.unmodifiableSet(new HashSet<>(data));
    }

    public synchronized void add(T newData){
        if (newData == null) throw new IllegalArgumentException("Data must be specify and has elements");
        load();
        data.add(newData);
        objectIO.write(data);
    }

    public synchronized void add(T... newData){
        if (newData == null || newData.length == 0)
            throw new IllegalArgumentException("Data must be specify and has elements");
        load();
        data.addAll(Arrays.asList(newData));
        objectIO.write(data);
    }

    public synchronized void remove(T element){
        if (element == null) throw new IllegalArgumentException("Element must be not null");
        load();
        if (data.remove(element)) objectIO.write(data);
    }

    private void load(){
        // Reads only while data is still null; after that the in-memory set is the source and the
        // stored copy is never read again.
        if (data == null) data = objectIO.read(new HashSet<T>());
    }
}
