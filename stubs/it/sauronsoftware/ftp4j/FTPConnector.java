package it.sauronsoftware.ftp4j;

/**
 * Stand-in (the FTP library is not served here): the connection settings of an FTPClient.
 */
public class FTPConnector {

    int readTimeout;

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
