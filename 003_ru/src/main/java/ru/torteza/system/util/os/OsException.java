package ru.torteza.system.util.os;

/**
 * Thrown when a command of the operating system (a shell script, a system call) fails.
 */
public class OsException extends Exception {

    public OsException() {
    }

    public OsException(String message) {
        super(message);
    }

    public OsException(String message, Throwable cause) {
        super(message, cause);
    }

    public OsException(Throwable cause) {
        super(cause);
    }
}
