/*
 * Base for file-backed serializators. The constructor checks the directory and the main and backup
 * files, creating any that are missing, then takes a lock file in the same directory through
 * FileHolder. Subclasses do their work in the three Impl methods, which writeObject, readObject
 * and close call. close releases and deletes the lock file after closeImpl, even when closeImpl
 * throws.
 */
package ru.torteza.storage.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Класс работы с блокировками и проверкой путей.
 */
abstract class BaseSerializator extends Serializator {

    private final FileHolder lockHolder;

    public BaseSerializator(FileSet fileSet) throws WrongPathException, PathLockException{
        checkDir(fileSet.getDir());
        checkPath(fileSet.getDir(), fileSet.getMainFile());
        checkPath(fileSet.getDir(), fileSet.getBackupFile());
        // The lock file is taken last, so a path error is thrown before any lock exists.
        lockHolder = new FileHolder(new File(fileSet.getDir(), fileSet.getLockFile()), false);
    }

    /**
     * An existing path must be a directory the process can read, write and enter; a missing one is
     * created together with any missing parent directories.
     */
    protected final static void checkDir(String dir) throws WrongPathException {
        File file = new File(dir);
        if (file.exists()){
            if (!file.isDirectory())
                throw new WrongPathException("Is directory: "+file.getAbsolutePath());
            if (!(file.canExecute() && file.canRead() && file.canWrite()))
                throw new WrongPathException("Wrong permission: "+file.getAbsolutePath());
        } else if (!file.mkdirs())
            throw new WrongPathException("Can't create dirs: "+file.getAbsolutePath());
    }

    /**
     * An existing file must be both readable and writable; a missing one is created empty. A false
     * result from creation and an IOException both become WrongPathException.
     */
    protected final static void checkPath(String dir, String fileName) throws WrongPathException {
        File file = new File(dir, fileName);
        if (file.exists()){
            if (!file.canWrite())
                throw new WrongPathException("Can't write file: "+file.getAbsolutePath());
            if (!file.canRead())
                throw new WrongPathException("Can't read file: "+file.getAbsolutePath());
        } else try {
            if (!file.createNewFile())
                throw new WrongPathException("Can't create file: "+file.getAbsolutePath());
        } catch (IOException ex) {
            throw new WrongPathException("Can't create file: "+file.getAbsolutePath(), ex);
        }
    }

    /**
     * Ignores null and swallows IOException, so it can be used in cleanup paths without masking
     * the original exception.
     */
    protected static void closeQuetly(Closeable closeable){
        if (closeable != null) try {
            closeable.close();
        } catch (IOException ignore) {}
    }

    @Override
    public final void writeObject(Serializable object){
        if (lockHolder == null) throw new IllegalStateException("Serilizator was closed");
        writeObjectImpl(object);
    }

    @Override
    public Object readObject() {
        if (lockHolder == null) throw new IllegalStateException("Serilizator was closed");
        return readObjectImpl();
    }

    @Override
    public final void close() throws IOException {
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
