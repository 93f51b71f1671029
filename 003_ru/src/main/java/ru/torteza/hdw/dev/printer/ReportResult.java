package ru.torteza.hdw.dev.printer;

/**
 * Immutable value: the code, error flag and message of a fiscal command. Its getters are private,
 * so toString is how callers read it.
 */
public final class ReportResult {
    private final int result;
    private final boolean error;
    private final String message;

    public ReportResult(int result, boolean error, String message) {
        this.result = result;
        this.error = error;
        this.message = message;
    }

    private String getMessage() {
        return message;
    }

    private int getResult() {
        return result;
    }

    private boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "ReportResult{" +
                "result=" + result +
                ", error=" + error +
                ", message='" + message + '\'' +
                '}';
    }
}
