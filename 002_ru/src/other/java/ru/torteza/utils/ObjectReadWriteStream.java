/*
 * Keeps one serialized Java object in a file opened for read-write access, with content updates
 * written synchronously. writeObject empties the file and writes the object's serialized bytes.
 * readObject seeks to the start and deserializes through an inner stream over the same
 * RandomAccessFile. getInputStream and getOutputStream expose that same file pointer as byte
 * streams, so every read and write moves one shared position; close releases the file.
 */
package ru.torteza.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class ObjectReadWriteStream{

    
    private RandomAccessFile file;
    

    public ObjectReadWriteStream(String fileName) throws FileNotFoundException {

        try {
            // Mode "rwd" creates the file if it is absent and writes each content update to the
            // storage device synchronously.
            file =  new RandomAccessFile(fileName, "rwd");
        } catch (FileNotFoundException ex) {
            throw new FileNotFoundException("Can't create file: " + fileName);           
        }
    }

    public ObjectReadWriteStream(File fileFile) throws FileNotFoundException {

        try {
            file =  new RandomAccessFile(fileFile, "rwd");
        } catch (FileNotFoundException ex) {
            throw new FileNotFoundException("Can't create file: " + fileFile);
        }
    }
    
    public void writeObject(Serializable object) throws IOException {
                
        // setLength(0) also moves the file pointer to 0, so the new bytes start at the beginning.
        // Because the file is emptied before serialization, a failing serialization leaves it
        // empty.
        file.setLength(0);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        ObjectOutputStream outputStream = null;
        
        try {
            outputStream = new ObjectOutputStream(baos);
            
            outputStream.writeObject(object);
        
            file.write(baos.toByteArray());
            
            
        } finally {
           try {
               // This closes only the in-memory buffer; the file stays open for later calls.
               outputStream.close();
           } catch (Exception e) { }
        }
    }
    
    
    public Object readObject() throws IOException {
        
        ObjectInputStream In = null;
        
        try {
            
            file.seek(0);
            // ObjectInputStream reads the stream header while it is being constructed, so the seek
            // has to come first.
            In = new ObjectInputStream(new RandomInputStream()) {
                @Override
                protected Object resolveObject(final Object obj) throws IOException {
                    return obj;
                }
            };

            
            Object result = In.readObject();
            
            
            return result;
        } catch (EOFException eof) {
       
           // An empty file, such as a newly created one, reaches end of stream and yields null
           // instead of an exception.
           return null;
        
        } catch (Exception e) {
            // Other failures, including ClassNotFoundException, are wrapped in IOException.
            throw new IOException(e);
        } finally {
            try { 
                // If construction failed, In is null and the resulting exception is swallowed.
                // RandomInputStream has no close override, so closing the wrapper leaves the file
                // open.
                In.close();
            } catch (Exception e){}
        }
        
    }
    
    public InputStream getInputStream() throws IOException {
        
        file.seek(0);
        
        return new RandomInputStream();
    }
    
    public OutputStream getOutputStream() throws IOException {
        
        file.seek(0);
        // Truncating here means bytes written through the returned stream replace the old content
        // completely.
        file.setLength(0);
        
        return new RandomOutputStream();
        
    }
    
    public void close() throws IOException {
        file.close();
    }
    
    
    /**
     * Reads single bytes at the shared file pointer and returns -1 at end of file, as
     * RandomAccessFile.read does.
     */
    private class RandomInputStream extends  InputStream {

        @Override
        public int read() throws IOException {
            return file.read();
        }

    }

    private class RandomOutputStream extends OutputStream{

        @Override
        public void write(int i) throws IOException {
            file.write(i);
        }
    }
}
