package ru.torteza.system.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * A file that holds one serialized object. The file is opened (and made) once; each write
 * replaces its whole content and syncs it to the disk, and read gives back the last object
 * written, or null while the file is empty.
 */
public class ObjectStore {

    private final RandomAccessFile file;

    public ObjectStore(String path) throws IOException {
        file = new RandomAccessFile(path, "rw");
    }

    public synchronized void write(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        file.seek(0);
        file.write(bytes.toByteArray());
        file.setLength(bytes.size());
        file.getFD().sync();
    }

    public synchronized Object read() throws IOException, ClassNotFoundException {
        if (file.length() == 0) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        file.seek(0);
        file.readFully(data);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    public synchronized void close() throws IOException {
        file.close();
    }
}
