/*
 * Hands ftp4j's calls on to a commons-net client that connect builds anew each time. setPassive
 * and setType, which ftp4j keeps as flags for later transfers, act on that client at once here, so
 * they only work when called after connect.
 */
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Stand-in for the FTP client library, which is not served here: the members that the program
 * calls, handing the work on to commons-net. With FTPS or FTPES the connection is made by
 * commons-net's FTPS client, which checks the server against the default trusted certificates;
 * the socket factory set here is kept but not used.
 */
public class FTPClient {

    public static final int SECURITY_FTP = 0;
    public static final int SECURITY_FTPS = 1;
    public static final int SECURITY_FTPES = 2;
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private final FTPConnector connector = new FTPConnector();
    private int security = SECURITY_FTP;
    private SSLSocketFactory sslSocketFactory;
    private org.apache.commons.net.ftp.FTPClient client;

    public FTPConnector getConnector() {
        return connector;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void connect(String host) throws IOException, FTPException {
        connect(host, security == SECURITY_FTPS ? 990 : 21);
    }

    public void connect(String host, int port) throws IOException, FTPException {
        client = security == SECURITY_FTP ? new org.apache.commons.net.ftp.FTPClient()
                : new FTPSClient(security == SECURITY_FTPS);
        if (connector.readTimeout > 0) {
            client.setDefaultTimeout(connector.readTimeout);
            client.setDataTimeout(java.time.Duration.ofMillis(connector.readTimeout));
        }
        client.connect(host, port);
        check(client.getReplyCode());
        client.setSoTimeout(connector.readTimeout);
    }

    public void login(String user, String password) throws IOException, FTPException {
        if (!client.login(user, password)) {
            check(client.getReplyCode());
        }
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
    }

    public void setPassive(boolean passive) {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    public void setType(int type) throws IOException, FTPException {
        // TYPE_AUTO is sent as ASCII here, whereas ftp4j picks textual or binary for each file by
        // its extension.
        if (!client.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) {
            check(client.getReplyCode());
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        if (!client.changeWorkingDirectory(path)) {
            check(client.getReplyCode());
        }
    }

    public void createDirectory(String name) throws IOException, FTPException {
        if (!client.makeDirectory(name)) {
            check(client.getReplyCode());
        }
    }

    /**
     * Stores the stream under the file name; restartAt and streamOffset are taken as 0.
     */
    public void upload(String fileName, InputStream in, long restartAt, long streamOffset,
                       FTPDataTransferListener listener) throws IOException, FTPException {
        // The listener is never called here, while ftp4j reports the transfer's progress to it.
        if (!client.storeFile(fileName, in)) {
            check(client.getReplyCode());
        }
    }

    public void logout() throws IOException, FTPException {
        if (!client.logout()) {
            check(client.getReplyCode());
        }
    }

    /**
     * Closes the connection; with sendQuitCommand the server is told first.
     */
    public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
        if (client == null) {
            return;
        }
        if (sendQuitCommand && client.isConnected()) {
            client.logout();
        }
        client.disconnect();
    }

    private void check(int reply) throws FTPException {
        if (!FTPReply.isPositiveCompletion(reply)) {
            throw new FTPException(reply, client.getReplyString());
        }
    }
}
