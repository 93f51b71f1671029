/*
 * Writes each copy by opening the file in synchronous rwd mode, writing the serialized bytes from
 * the start of the file in one call, and closing it again. No handle stays open between writes,
 * and reading uses the inherited stream helper.
 */
package ru.torteza.storage.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

public final class SolidSerializator extends BaseSerializatorImpl {

    public SolidSerializator(FileSet fileSet) throws WrongPathException, PathLockException {
        super(fileSet);
    }

    @Override
    protected final void writeObject(Serializable object, File file) {
        RandomAccessFile raf = null;
        ObjectOutputStream oos = null;
        try {
            raf = new RandomAccessFile(file, "rwd");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            raf.write(baos.toByteArray());

        } catch (IOException ex) {
            notifyException(ex);
        } finally {
            closeQuetly(oos);
            closeQuetly(raf);
        }
    }

    @Override
    public final String toString() {
        return "SolidSerializator{}";
    }
}
