/*
 * Walks a directory tree with the commons-io DirectoryWalker and collects each directory that
 * lacks read, write or execute permission and each file that lacks read or write permission for
 * the running process.
 */
package ru.torteza.application.maintenance;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.DirectoryWalker;

/**
 * Ищет файлы и каталоги, к которым у приложения нет необходимых прав доступа
 */
public final class UnreadableFileFinder extends DirectoryWalker<File> {

    /**
     * Returns the flagged entries in the order the walker visits them; an empty list means nothing
     * was flagged.
     */
    public final LinkedList<File> findUnreadableFiles(final File startDirectory) throws IOException {
        final LinkedList<File> files = new LinkedList<File>();
        walk(startDirectory, files);
        return files;
    }

    @Override
    protected final boolean handleDirectory(final File directory,
                                            @SuppressWarnings("unused") final int depth,
                                            final Collection<File> results) throws IOException {

        final boolean isDirectory = directory.isDirectory();
        
        if (isDirectory && (!directory.canRead() || !directory.canWrite() || !directory.canExecute())) {
            results.add(directory);
        }

        // Returning true makes the walker descend into every directory, flagged or not.
        return true;
    }

    @Override
    protected final void handleFile(
            final File file,
            @SuppressWarnings("unused") final int depth,
            final Collection<File> results) throws IOException {

        final boolean isFile = file.isFile();

        // Plain files are not checked for execute permission.
        if (isFile && (!file.canRead() || !file.canWrite())) {
            results.add(file);
        }
    }
}
