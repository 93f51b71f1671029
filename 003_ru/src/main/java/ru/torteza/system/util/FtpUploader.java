/*
 * Uploads one stream as a named file to an FTP server with the ftp4j client, optionally over
 * implicit FTPS or explicit FTPES, with an optional client certificate from a key store. Settings
 * are fixed at construction. Each upload call opens its own connection, logs in if a login is set,
 * switches to passive binary mode, enters the target directory (creating it if needed), sends the
 * data and disconnects. When useSsl is set, createSslSocketFactory builds the socket factory via
 * createKeyManagers before connecting. Only the four-argument constructor is public, so callers
 * outside the class get a connection without SSL.
 */
package ru.torteza.system.util;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class FtpUploader {

    private String host;
    /**
     * A null or non-positive value makes upload connect without a port, leaving the choice to the
     * client.
     */
    private Integer port;
    private String login;
    private String password;
    private boolean useSsl;
    /**
     * A client certificate is loaded only when keyStorePath, keyStoreType and keyStorePassword are
     * all non-null.
     */
    private String keyStorePath;
    private String keyStoreType;
    private String keyStorePassword;
    /**
     * Selects FTPES, with TLS negotiated after connecting, instead of implicit FTPS; it is read
     * only when useSsl is true.
     */
    private boolean explicitTls;

    private FtpUploader(String server, String login, String password) {
        this.host = server;
        this.login = login;
        this.password = password;
    }
    
    public FtpUploader(String server, Integer port, String login, String password) {
        this.host = server;
        this.port = port;
        this.login = login;
        this.password = password;
    }
    
    private FtpUploader(String server, Integer port, String login, String password, boolean useSSL) {
        this.host = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSsl = useSSL;
    }
    
    
    private FtpUploader(String server, Integer port, String login, String password, boolean useSSL, String keyStorePath, String keyStoreType, String keyStorePassword) {
        this.host = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSsl = useSSL;
        this.keyStorePath = keyStorePath;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
    }

    private FtpUploader(String server, Integer port, String login, String password, boolean useSSL, String keyStorePath, String keyStoreType, String keyStorePassword, boolean useExplicit) {
        this.host = server;
        this.port = port;
        this.login = login;
        this.password = password;
        this.useSsl = useSSL;
        this.keyStorePath = keyStorePath;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
        this.explicitTls = useExplicit;
    }

    
    /**
     * With a null path, the file lands in the directory the server opens after login.
     */
    private void upload(final InputStream in, String fileName) throws IOException {
        this.upload(in, fileName, null);
    }

    /**
     * The first character of path is dropped, so it is expected to start with a separator:
     * "/in/daily" first tries changeDirectory("in/daily"), and if that fails it creates and enters
     * "in", then "daily". Any failure, including SSL setup, is rethrown as IOException.
     */
    public void upload(final InputStream in, String fileName, String path) throws IOException {
        FTPClient client = new FTPClient();
        // Read timeout of 60 000 ms, so a stalled server ends the call instead of blocking
        // forever.
        client.getConnector().setReadTimeout(60 * 1000);
        try {
            if (this.useSsl) {
                // The socket factory and security mode must be set before connect, because they
                // decide how the connection is opened.
                client.setSSLSocketFactory(createSslSocketFactory());
                if (this.explicitTls) {
                    client.setSecurity(FTPClient.SECURITY_FTPES);
                }
                else {
                    client.setSecurity(FTPClient.SECURITY_FTPS);
                }
            }

            // Подключаемся ...
            if (port != null && port > 0) {
                client.connect(host, port);
            }
            else {
                client.connect(host);
            }

            // Логинимся ...
            if (login != null) {
                // Without a login no login command is sent; password may be null here.
                client.login(login, password);
            }

            // Binary type keeps the bytes unchanged, with no line-ending translation.
            client.setPassive(true);
            client.setType(FTPClient.TYPE_BINARY);

            if (path != null && !path.isEmpty()) {
                try {
                    client.changeDirectory(path.substring(1));
                }
                catch (FTPException ex) {
                    // Создаем все недостающие подкаталоги ...
                    for (String p : path.substring(1).split("/")) {
                        // Пробуем создать очередную папку пути (если существует, не варнинг ..)
                        try {
                            // An error here usually means the folder already exists, so it is
                            // ignored. If the folder still cannot be entered, the FTPException
                            // from changeDirectory reaches the outer catch.
                            client.createDirectory(p);
                        }
                        catch (FTPException e) {
                            // нет проблем
                        }
                        // Пробуем перейти ...
                        client.changeDirectory(p);
                    }
                }
            }

            // Копируем данные на FTP-сервер
            client.upload(fileName, in, 0, 0, null);
            try {
                // Logout errors are ignored, so an upload that finished is not reported as failed.
                client.logout();
            }
            catch (Exception ignore) {
            }
        }
        catch (Exception ex) {
            // Wrapping keeps the method's contract to a single IOException type.
            throw new IOException(ex);
        }
        finally {
            try {
                // Runs on success and failure alike; false closes the connection without sending
                // QUIT.
                client.disconnect(false);
            }
            catch (Exception ignore) {
            }
        }
    }

    /**
     * Создание фабрики SSL-сокетов
     * @return  фабрика SSL-сокетов
     */
    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException,
                                                             KeyManagementException,
                                                             KeyStoreException,
                                                             IOException,
                                                             UnrecoverableKeyException,
                                                             CertificateException {

        // Left null when no key store is configured, so no client certificate is offered.
        KeyManager[] keymanagers = null;
        if (keyStorePath != null && keyStoreType != null && keyStorePassword != null) {
            // Клиентский сертификат из хранилища ключей
            KeyStore keystore = KeyStore.getInstance(keyStoreType);
            keystore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
            keymanagers = createKeyManagers(keystore, keyStorePassword);
        }

        // Сертификат сервера проверяется стандартными доверенными сертификатами
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null trust managers make the context use the default trusted certificates to verify the
        // server.
        sslContext.init(keymanagers, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Unlocks the keys with the same password as the key store, using the platform's default key
     * manager algorithm.
     */
    private static KeyManager[] createKeyManagers(final KeyStore keystore, final String password)
                                                  throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }
        KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmfactory.init(keystore, password != null ? password.toCharArray(): null);
        return kmfactory.getKeyManagers();
    }
}
