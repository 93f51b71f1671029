/*
 * Configures an Apache HttpClient builder entirely in its constructor, so callers only call
 * build(). Plain sockets serve "http" and one SSL socket factory serves "https" in the registry
 * behind a BasicHttpClientConnectionManager, which keeps a single connection. Timeouts, buffer
 * size, retry policy and User-Agent come from fixed constants. Checked exceptions from setting up
 * the SSL context are rethrown as CreateClientException.
 */
package ru.torteza.fs.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import ru.torteza.fs.client.errors.CreateClientException;

class CustomHttpClientBuilder extends HttpClientBuilder {
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * 30 * 1000 gives 30 000 ms, the longest wait for data on an open socket; CONNECT_TIMEOUT
     * bounds connection setup the same way.
     */
    private static final int SOCKET_TIMEOUT = 30 * 1000; //миллисекунды
    private static final int CONNECT_TIMEOUT = 30 * 1000; //миллисекунды
    private static final String AGENT = "Soft-logic KkmServer Client/2.4.0";

    private static final String ERROR_CREATE_HTTP_CLIENT = "Error on create HttpClient";


    CustomHttpClientBuilder() throws CreateClientException {
        try {
            final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(buildSSLContext(),
                createVerifier());

            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", new PlainConnectionSocketFactory()).register("https", sslSocketFactory).build();

            // This manager holds at most one connection, so each client built here handles one
            // request at a time.
            final BasicHttpClientConnectionManager basicHttpClientConnectionManager = new BasicHttpClientConnectionManager(
                socketFactoryRegistry);
            // Expect-continue makes POST and PUT send "Expect: 100-continue" and wait for the
            // server's go-ahead before sending the body.
            final RequestConfig config = RequestConfig.custom().setSocketTimeout(SOCKET_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT)
                .setExpectContinueEnabled(true).build();

            final ConnectionConfig connConfig = ConnectionConfig.custom()
                .setBufferSize(BUFFER_SIZE).build();

            // The retry handler retries a failed request up to 5 times after an I/O error; with
            // false, a request that was already fully sent is not repeated. Disabling content
            // compression means no Accept-Encoding is sent and bodies are not decompressed
            // automatically.
            this.setSSLSocketFactory(sslSocketFactory)
                .setConnectionManager(basicHttpClientConnectionManager)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(5, false))
                .setSSLHostnameVerifier(createVerifier())
                .setDefaultConnectionConfig(connConfig)
                .setDefaultRequestConfig(config)
                .disableContentCompression()
                .setUserAgent(AGENT);
        } catch (KeyManagementException ex) {
            throw new CreateClientException(ERROR_CREATE_HTTP_CLIENT, ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new CreateClientException(ERROR_CREATE_HTTP_CLIENT, ex);
        }
    }

    private static HostnameVerifier createVerifier() {
        return SSLConnectionSocketFactory.getDefaultHostnameVerifier();
    }

    /**
     * Passing null key and trust managers to init makes JSSE use its default keystore and
     * truststore.
     */
    private static SSLContext buildSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }
}
