/*
 * Wraps the integer status code returned by watchdog I/O operations; the code can be read only
 * through toString, which renders it as Result[error=N].
 */
package ru.torteza.hardware.device.watchdog;

public final class Result {
    private final int error;

    private static int STATUS_OK = 0;
    private static int STATUS_FAIL = 1;
    private static int STATUS_TIMEOUT = 2;
    private static int STATUS_BUSY = 3;

    /**
     * Any int is accepted unchecked, e.g. new Result(0x0) prints Result[error=0].
     */
    public Result(final int error) {
        this.error = error;
    }

    private int getError() {
        return error;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Result[");
        sb.append("error=").append(error);
        sb.append(']');
        return sb.toString();
    }
}
