/*
 * Lifecycle control for a device driver: start, stop, reset and shutdown, with a Type enum and
 * four status codes numbered 0 to 3.
 */
package ru.torteza.hdw.dev.cpd;

public interface DriverControl
{

    enum Type {NORMAL, FRAUD, PROTECTED}

    public static final int STATUS_OK = 0;
    public static final int STATUS_WARNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FATAL = 3;

    public void start();

    public void stop();

    public void reset();

    public void shutdown();

}
