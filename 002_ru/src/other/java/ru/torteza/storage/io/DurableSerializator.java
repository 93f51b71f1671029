/*
 * Writes each object in full to a main file and then to a backup file, and reads from the main
 * file first, falling back to the backup when the main read gives null. Both files stay open as
 * FileHolder instances until closeImpl releases them, while the base class owns the path checks
 * and the lock file. Errors go to notifyException instead of being thrown, so a failed read simply
 * yields null.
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

/**
 * Объект записывается в основной и резервный файлы. Если из основного файла объект прочитать не удалось,
 * он читается из резервного. Если объекта нет ни в одном из файлов, возвращается null.
 */
public final class DurableSerializator extends BaseSerializator {
    private FileHolder mainFile;
    private FileHolder backupFile;

    public DurableSerializator(FileSet fileSet) throws WrongPathException, PathLockException {
        super(fileSet);
        try {
            mainFile = new FileHolder(new File(fileSet.getDir(), fileSet.getMainFile()));
            backupFile = new FileHolder(new File(fileSet.getDir(), fileSet.getBackupFile()));
        } catch (WrongPathException ex){
            // Releases whichever holder was already created and the lock file before rethrowing.
            closeQuetly(this);
            throw ex;
        } catch (PathLockException ex){
            closeQuetly(this);
            throw ex;
        }
    }

    @Override
    public void writeObjectImpl(Serializable object) {
        writeObject(object, mainFile);
        writeObject(object, backupFile);
    }

    @Override
    public final Object readObjectImpl() {
        Object res = readObject(mainFile);
        return res == null ? readObject(backupFile) : res;
    }

    private void writeObject(Serializable object, FileHolder holder){
        RandomAccessFile file = holder.getRandomAccessFile();
        ByteArrayOutputStream baos;
        ObjectOutputStream oos = null;
        try {
            // Truncating first means an earlier, longer object leaves no trailing bytes; the
            // object is serialized into memory and written with one call.
            file.setLength(0);
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            file.write(baos.toByteArray());
        } catch (IOException ex) {
            notifyException(ex);
        } finally {
            // This closes only the in-memory stream; the RandomAccessFile stays open for the next
            // write.
            closeQuetly(oos);
        }
    }

    private Object readObject(FileHolder holder){
        File f = holder.getFile();
        // A missing or empty file gives null without opening a stream, which lets readObjectImpl
        // go on to the backup.
        if (!f.isFile() || f.length() <= 0) return null;
        RandomAccessFile raf = holder.getRandomAccessFile();
        ObjectInputStream ois = null;
        try {
            raf.seek(0);
            ois  = new ObjectInputStream(new RandomInputStream(raf));
            return ois.readObject();
        } catch (EOFException ex){
            // A stream that ends early counts as no object and is not reported to the error
            // listener.
            return null;
        } catch (ClassNotFoundException ex) {
            notifyException(ex);
        } catch (IOException ex){
            notifyException(ex);
        } finally {
            closeQuetly(ois);
        }
        return null;
    }

    @Override
    public void closeImpl() throws IOException {
        release();
    }

    private void release(){
        if (mainFile != null) mainFile.release();
        if (backupFile != null) backupFile.release();
    }

    @Override
    public String toString() {
        return "DurableSerializator{}";
    }

    /**
     * Feeds the RandomAccessFile to ObjectInputStream one byte per call from the current position.
     * It does not override close, so closing the ObjectInputStream leaves the file open.
     */
    private class RandomInputStream extends InputStream{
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
