/*
 * Keeps the main and backup files open and locked in synchronous rwd mode for the serializer's
 * whole life. Writes serialize into memory and replace each file's contents through the held
 * RandomAccessFile. Reads rewind that handle and deserialize through a byte adapter, falling back
 * to the backup when the main copy gives nothing.
 */
package ru.torteza.storage.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

public final class DurableSerializator extends BaseSerializator {
    private FileHolder mainFile;
    private FileHolder backupFile;

    public DurableSerializator(FileSet fileSet) throws WrongPathException, PathLockException {
        super(fileSet);
        // If the second holder fails, closing this releases the one already opened and the lock
        // file before the exception is rethrown. release checks for null because a field may still
        // be unset.
        try {
            mainFile = new FileHolder(new File(fileSet.getDir(), fileSet.getMainFile()));
            backupFile = new FileHolder(new File(fileSet.getDir(), fileSet.getBackupFile()));
        } catch (WrongPathException ex) {
            closeQuetly(this);
            throw ex;
        } catch (PathLockException ex) {
            closeQuetly(this);
            throw ex;
        }
    }

    @Override
    public final void writeObjectImpl(Serializable obj) {
        writeObject(obj, mainFile);
        writeObject(obj, backupFile);
    }

    @Override
    public final Object readObjectImpl() {
        Object res;
        if ((res = readObject(mainFile)) == null)
            res = readObject(backupFile);
        return res;
    }

    private void writeObject(Serializable object, FileHolder holder) {
        RandomAccessFile file = holder.getRandomAccessFile();
        ObjectOutputStream oos = null;
        try {
            // setLength(0) also pulls the file pointer back to zero, so the write starts at the
            // beginning. Serializing to a byte array first lets each file be written in one call.
            file.setLength(0);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            file.write(baos.toByteArray());
        } catch (IOException ex) {
            notifyException(ex);
        } finally {
            closeQuetly(oos);
        }
    }

    /**
     * An empty file counts as no data. seek(0) is needed because the last write leaves the shared
     * pointer at the end. An EOFException, as from a truncated file, returns null without
     * notifying the listener.
     */
    private Object readObject(FileHolder holder) {
        File file = holder.getFile();
        if (!file.isFile() || file.length() <= 0)
            return null;
        RandomAccessFile raf = holder.getRandomAccessFile();
        ObjectInputStream ois = null;
        try {
            raf.seek(0);
            ois = new ObjectInputStream(new RandomInputStream(raf));
            return ois.readObject();
        } catch (EOFException ex) {
        } catch (ClassNotFoundException ex) {
            notifyException(ex);
        } catch (IOException ex) {
            notifyException(ex);
        } finally {
            // Closing the stream only closes the adapter, whose inherited InputStream.close does
            // nothing, so the shared RandomAccessFile stays open for later calls.
            closeQuetly(ois);
        }
        return null;
    }

    @Override
    public final void closeImpl() throws IOException {
        release();
    }

    private void release() {
        if (mainFile != null) {
            mainFile.release();
        }

        if (backupFile != null) {
            backupFile.release();
        }
    }

    @Override
    public final String toString() {
        return "DurableSerializator{}";
    }

    private class RandomInputStream extends InputStream {
        private final RandomAccessFile file;

        public RandomInputStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            return file.read();
        }
    }
}
