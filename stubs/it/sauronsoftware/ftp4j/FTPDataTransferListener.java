package it.sauronsoftware.ftp4j;

/**
 * Stand-in (the FTP library is not served here): told how a transfer goes; the callers pass none.
 */
public interface FTPDataTransferListener {

    void transferred(int length);
}
