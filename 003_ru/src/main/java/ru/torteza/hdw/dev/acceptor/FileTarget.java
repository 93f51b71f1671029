/*
 * Pairs a file with the Listener that receives the success or failure of an operation on it. Both
 * references are fixed at construction.
 */
package ru.torteza.hdw.dev.acceptor;

import java.io.File;

/**
 * Файл и слушатель результата операции над ним.
 *
 */
public final class FileTarget {

    private final File file;
    private final Listener listener;

    private FileTarget(File file, Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    private File getFile() {
        return file;
    }

    private Listener getListener() {
        return listener;
    }

}
