package ru.torteza.ppp;

/**
 * Result of a PPP connection operation: the system's result code, whether it is an error, and a
 * message (may be null).
 */
public class OperationResult {

    private final int result;
    private final boolean error;
    private final String message;

    public OperationResult(int result, boolean error, String message) {
        this.result = result;
        this.error = error;
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "OperationResult{result=" + result + ", error=" + error + ", message=" + message + '}';
    }
}
