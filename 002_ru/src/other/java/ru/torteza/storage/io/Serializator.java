/*
 * Defines the contract for writing and reading one Serializable object, plus static helpers that
 * serialize a whole file with standard object streams. Read and write failures go to a single
 * static error listener shared by all instances, which by default prints the stack trace.
 */
package ru.torteza.storage.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Базовый класс сериализаторов объектов. Ошибки чтения и записи передаются слушателю ошибок.
 */
public abstract class Serializator implements Closeable {
    private static SerializatorErrorListener listener = new StdoutErrorListener();

    /**
     * Passing null turns error reporting off, since notifyException checks for it.
     */
    public static void setErrorListener(SerializatorErrorListener listener) {
        Serializator.listener = listener;
    }

    /**
     * Returns null for a missing or empty file, and also for any read failure after that failure
     * is reported.
     */
    protected static Object readObjectByStream(File f){
        if (f.isFile() && f.length() > 0){
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))){
                return ois.readObject();
            } catch (IOException ex) {
                Serializator.notifyException(ex);
            } catch (ClassNotFoundException ex) {
                Serializator.notifyException(ex);
            }
        }
        return null;
    }

    protected static void writeObjectByStream(Serializable t, File f){
        // FileOutputStream creates or truncates the file, and try-with-resources closes the stream
        // even when writing fails.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))){
            oos.writeObject(t);
        } catch (IOException ex) {
            Serializator.notifyException(ex);
        }
    }

    protected static void notifyException(Exception ex){
        if (listener != null) listener.onError(ex);
    }

    public abstract void writeObject(Serializable t);

    public abstract Object readObject();

    private static class StdoutErrorListener implements SerializatorErrorListener{

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }
}
