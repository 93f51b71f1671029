/*
 * Holds at most one pending request. setReverse fills the empty slot and refuses a second request
 * until clear is called, while getReverse reads the slot without emptying it. The File argument is
 * ignored.
 */
package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Noname reverse storage with one cell
 */
public class ReverseStorage<T extends Serializable> {
    
    private T data;
    
   public ReverseStorage(File f) throws IOException{
    }
    
    public boolean hasReverse(){
            return data!=null;
    }
    
    public void setReverse(T req){
            if (data!=null) throw new IllegalStateException("Reverse already set");
            this.data = req;
    }
    
    public T getReverse(){
            return data;
    }
    
    public void clear(){
            data = null;
    }
    
}
