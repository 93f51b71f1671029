/*
 * Opens a file for random access and holds an exclusive lock on it until release, keeping the
 * file, its handle and its lock together for the serializers.
 */
package ru.torteza.storage.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

class FileHolder {
    private final File file;
    private final RandomAccessFile raf;
    private final FileLock lock;

    public FileHolder(File file) throws WrongPathException, PathLockException {
        this(file, true);
    }

    /**
     * With sync set, mode rwd makes every content write reach the storage device before returning.
     * tryLock gives null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM already does. Both become PathLockException,
     * while an I/O failure on open or lock becomes WrongPathException.
     */
    public FileHolder(File file, boolean sync) throws WrongPathException, PathLockException {
        this.file = file;
        try {
            raf = new RandomAccessFile(file, sync ? "rwd" : "rw");
            FileChannel channel = raf.getChannel();
            try {
                lock = channel.tryLock();
                if (lock == null)
                    throw new PathLockException("Can't lock " + file.getAbsolutePath());
            } catch (OverlappingFileLockException ex) {
                try {raf.close();} catch (IOException ex1) {}
                throw new PathLockException("Can't lock " + file.getAbsolutePath(), ex);
            }
        } catch (IOException ex) {
            throw new WrongPathException("Can't open " + file.getAbsolutePath(), ex);
        }
    }

    public File getFile() {
        return file;
    }

    public RandomAccessFile getRandomAccessFile() {
        return raf;
    }


    /**
     * The lock is released before the file is closed, and a failure of either step is ignored.
     */
    public void release() {
        try {
            lock.release();
        } catch (IOException e) {
            // do nothing
        }
        try {
            raf.close();
        } catch (IOException e) {
            // do nothing
        }
    }
}
