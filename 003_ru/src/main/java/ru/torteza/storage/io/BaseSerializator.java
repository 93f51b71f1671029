/*
 * Checks or creates a storage directory and its main and backup files, then holds an exclusive
 * lock on a separate lock file until close. Public read and write calls check the state and
 * forward to subclass hooks. Close runs the subclass cleanup, then releases the lock and deletes
 * the lock file.
 */
package ru.torteza.storage.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

abstract class BaseSerializator extends Serializator {

    private final FileHolder lockHolder;

    /**
     * The directory is handled first so the data files can be created inside it, and the lock is
     * taken last. A PathLockException means another holder already locks the same lock file.
     */
    public BaseSerializator(FileSet fileSet) throws WrongPathException, PathLockException {
        checkDir(fileSet.getDir());

        checkPath(fileSet.getDir(), fileSet.getMainFile());
        checkPath(fileSet.getDir(), fileSet.getBackupFile());

        File lockFile = new File(fileSet.getDir(), fileSet.getLockFile());
        lockHolder = new FileHolder(lockFile, false);
    }

    /**
     * A missing directory is created along with any missing parents. An existing path must be a
     * directory with read, write and execute permission.
     */
    protected static final void checkDir(String dir) throws WrongPathException {
        File dirFile = new File(dir);

        if (dirFile.exists()) {
            if (!dirFile.isDirectory())
                throw new WrongPathException("Is directory: " + dirFile.getAbsolutePath());
            if (!dirFile.canExecute() || !dirFile.canRead() || !dirFile.canWrite())
                throw new WrongPathException("Wrong permission: " + dirFile.getAbsolutePath());
        } else {
            if (!dirFile.mkdirs())
                throw new WrongPathException("Can't create dirs: " + dirFile.getAbsolutePath());
        }
    }

    /**
     * A missing file is created empty, so a later read sees an empty file, which the readers treat
     * as no data.
     */
    protected static final void checkPath(String dir, String file) throws WrongPathException {
        File mainFile = new File(dir, file);
        if (mainFile.exists()) {
            if (!mainFile.canWrite())
                throw new WrongPathException("Can't write file: " + mainFile.getAbsolutePath());
            if (!mainFile.canRead())
                throw new WrongPathException("Can't read file: " + mainFile.getAbsolutePath());
        } else {
            try {
                if (!mainFile.createNewFile())
                    throw new WrongPathException("Can't create file: " + mainFile.getAbsolutePath());
            } catch (IOException ex) {
                throw new WrongPathException("Can't create file: " + mainFile.getAbsolutePath(), ex);
            }
        }
    }

    protected static void closeQuetly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                //do nothing
            }
        }
    }

    @Override
    public final void writeObject(Serializable object) {
        if (lockHolder == null)
            throw new IllegalStateException("Serilizator was closed");
        writeObjectImpl(object);
    }

    @Override
    public Object readObject() {
        if (lockHolder == null)
            throw new IllegalStateException("Serilizator was closed");
        return readObjectImpl();
    }

    @Override
    public final void close() throws IOException {
        // Releasing in finally keeps a failed subclass cleanup from leaving the lock held or the
        // lock file behind.
        try {
            closeImpl();
        } finally {
            lockHolder.release();
            lockHolder.getFile().delete();
        }
    }

    protected abstract void writeObjectImpl(Serializable object);

    protected abstract Object readObjectImpl();

    protected abstract void closeImpl() throws IOException;
}
