/*
 * Stores each object twice, in a main file and a backup file resolved from the file set, using a
 * write for a single file that each subclass supplies.
 */
package ru.torteza.storage.io;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

abstract class BaseSerializatorImpl extends BaseSerializator {

    private final File mainFile;
    private final File backupFile;

    public BaseSerializatorImpl(FileSet fileSet) throws WrongPathException, PathLockException {
        super(fileSet);
        mainFile = new File(fileSet.getDir(), fileSet.getMainFile());
        backupFile = new File(fileSet.getDir(), fileSet.getBackupFile());
    }

    /**
     * Falls back to the backup when the main file yields null. readObjectByStream returns null for
     * a missing or empty file, and also after it reports a read error.
     */
    @Override
    protected final Object readObjectImpl() {
        Object res;
        if ((res = readObjectByStream(mainFile)) == null)
            res = readObjectByStream(backupFile);
        return res;
    }

    @Override
    protected final void writeObjectImpl(Serializable object) {
        writeObject(object, mainFile);
        writeObject(object, backupFile);
    }

    protected abstract void writeObject(Serializable object, File file);

    @Override
    protected void closeImpl() throws IOException {

    }
}
