/*
 * Writes each copy with writeObjectByStream, which opens a new FileOutputStream and so replaces
 * the file's previous contents before serializing the object.
 */
package ru.torteza.storage.io;

import java.io.File;
import java.io.Serializable;

public final class CommonSerializator extends BaseSerializatorImpl {

    public CommonSerializator(FileSet fileSet) throws WrongPathException, PathLockException {
        super(fileSet);
    }

    @Override
    protected final void writeObject(Serializable object, File file) {
        writeObjectByStream(object, file);
    }

    @Override
    public final String toString() {
        return "CommonSerializator{}";
    }
}
