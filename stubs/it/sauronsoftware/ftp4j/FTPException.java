package it.sauronsoftware.ftp4j;

/**
 * Stand-in (the FTP library is not served here): a reply of the FTP server that reports a failure.
 */
public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
