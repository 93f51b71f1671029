package ru.torteza.system.util;

/**
 * Thrown when a file operation of FileUtil fails.
 */
public class FileUtilException extends Exception {

    public FileUtilException() {
    }

    public FileUtilException(String message) {
        super(message);
    }

    public FileUtilException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileUtilException(Throwable cause) {
        super(cause);
    }
}
