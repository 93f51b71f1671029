/*
 * Defines the read and write contract shared by the serializers, plus stream helpers that read or
 * write a whole file. Errors in the helpers go to one static listener shared by all instances,
 * which prints stack traces unless replaced.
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

public abstract class Serializator implements Closeable {
    private static SerializatorErrorListener listener = new StdoutErrorListener();

    /**
     * Passing null silences reporting, since notifyException checks for null.
     */
    public static void setErrorListener(SerializatorErrorListener listener) {
        Serializator.listener = listener;
    }

    /**
     * Returns null for a missing, non-regular or empty file, and also after reporting an I/O or
     * class-loading error.
     */
    protected static Object readObjectByStream(File file) {
        if (!file.isFile() || file.length() <= 0)
            return null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            return ois.readObject();
        } catch (IOException ex) {
            notifyException(ex);
        } catch (ClassNotFoundException ex) {
            notifyException(ex);
        }
        return null;
    }

    /**
     * Opening the FileOutputStream truncates the file before the object is written.
     */
    protected static void writeObjectByStream(Serializable object, File file) {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(object);
        } catch (IOException ex) {
            notifyException(ex);
        }
    }

    protected static void notifyException(Exception ex) {
        if (listener != null)
            listener.onError(ex);
    }

    public abstract void writeObject(Serializable object);

    public abstract Object readObject();

    private static class StdoutErrorListener implements SerializatorErrorListener {
        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }
}
