/*
 * Holds at most one pending item in memory; setReverse refuses a second item until clear empties
 * the slot, and the File passed to the constructor is ignored.
 */
package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class ReverseStorage<T extends Serializable> {

    private T data;

    public ReverseStorage(File f) throws IOException {        
    }

    public boolean hasReverse() {
        if (data != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setReverse(T req) {
        if (this.data != null) {
            throw new IllegalStateException("Reverse already set");
        }
        this.data = req;
    }

    public T getReverse() {
        return data;
    }
    
    public void clear() {
        this.data = null;
    }
}
