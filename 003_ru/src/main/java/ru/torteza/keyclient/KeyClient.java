/*
 * Requests a point key from a key-issuing server with an HTTP POST and parses the reply.
 * requestPointKey checks the credentials, builds one shared HTTP client through initHttpClient on
 * first use, and posts form fields. It then reads the Result-Code header: a non-zero code is
 * returned alone, while zero requires a four-line body that becomes a PointKeyResult. Transport
 * and format failures reach the caller as KeyClientException.
 */
package ru.torteza.keyclient;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Клиент для обмена с сервером выдачи сертификатных ключей
 *
 */
public final class KeyClient {

    /**
     * Target of every POST; it is set once in the constructor and is never null or empty.
     */
    private String serverUrl;
    /**
     * Optional; when null, the hwcode form field is left out of requests.
     */
    private Long hardwareCode;
    /**
     * Stays null until the first request, then is reused by every later call on this instance.
     */
    private CloseableHttpClient httpClient;

    /**
     * Конструктор
     *
     * @param url           адрес сервера выдачи сертификатных ключей
     * @param configurationId код конфигурации
     */
    public KeyClient(String url, Long configurationId) {
        // Only the url is checked; a null configurationId is allowed and just drops hwcode from
        // requests.
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("Url not specified");
        this.serverUrl = url;
        this.hardwareCode = configurationId;
    }

    /**
     * Получить сертификатный ключ на торговую точку
     *
     * @param login     логин
     * @param password  пароль
     * @param request   запрос
     * @return результат
     * @throws KeyClientException
     */
    public final PointKeyResult requestPointKey(
            String login,
            String password,
            String request
    ) throws KeyClientException {
        // Login and password must be non-empty; request itself is not checked and is posted as
        // given.
        if (login == null || login.isEmpty()) throw new IllegalArgumentException("Нуждаюсь в login");
        if (password == null || password.length() == 0) throw new IllegalArgumentException("Нуждаюсь в password");

        // Must run before execute below, since httpClient is null until the first call builds it.
        initHttpClient();

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "point"));
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("request", request));
        if (hardwareCode != null) params.add(new BasicNameValuePair("hwcode", hardwareCode.toString()));

        try {
            HttpPost req = new HttpPost(this.serverUrl);
            // The fields go out as a URL-encoded form body in UTF-8, in the order they were added.
            req.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

            HttpResponse resp = httpClient.execute(req);

            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // The body is consumed before throwing so that BasicHttpClientConnectionManager
                // gets its single connection back for the next request.
                EntityUtils.consume(resp.getEntity());
                throw new KeyClientException(resp.getStatusLine().toString());
            }

            Header resultHeader = resp.getFirstHeader("Result-Code");
            if (resultHeader == null) throw new KeyClientException("Не найден заголовок с именем Result-Code");
            String result = resultHeader.getValue();
            // Only plain digit strings pass: "0" and "07" (read as 7) are accepted, while "-1", ""
            // or " 0" are rejected.
            if (result == null || !result.matches("^\\d+$")) {
                throw new KeyClientException("Формат значения результата неверен: " + result);
            }
            int resultCode = Integer.parseInt(result);
            // For a non-zero code the body is discarded and the result holds only the code.
            if (resultCode != 0) {
                EntityUtils.consume(resp.getEntity());
                return new PointKeyResult(resultCode);
            }

            String body = EntityUtils.toString(resp.getEntity());
            if (body == null || body.isEmpty()) throw new IOException("Отсуствует тело ответа");
            // Expected lines are server address, http port, https port and server public key.
            // split drops trailing empty strings, so one final newline still gives four parts,
            // while a key spread over several lines gives more and is rejected.
            String[] arr = body.split("\n");
            if (arr.length != 4) throw new IOException("Неверный формат ответа: " + body);
            if (arr[0].isEmpty()) throw new IOException("Неверный формат поля 'адрес сервера'");
            if (!arr[1].matches("^\\d+$")) throw new IOException("Неверный формат поля 'http-порт'");
            if (!arr[2].matches("^\\d+$")) throw new IOException("Неверный формат поля 'https-порт'");
            if (arr[3].isEmpty()) throw new IOException("Неверный формат поля 'открытый ключ сервера'");
            // Example: the body "host\n80\n443\nKEY" yields address host, ports 80 and 443, key
            // KEY, and result code 0.
            return new PointKeyResult(resultCode, arr[0], Integer.parseInt(arr[1]), Integer.parseInt(arr[2]), arr[3]);
        } catch (IOException ex) {
            // I/O errors from execute or from reading the entity, and the body-format errors
            // above, leave as KeyClientException.
            throw new KeyClientException(ex);
        }
    }


    /**
     * Builds the client once, with 30-second connect and socket timeouts, http and https socket
     * factories, a single-connection manager and a keep-alive strategy that returns zero.
     */
    private void initHttpClient() throws KeyClientException {
        if (httpClient != null) return;
        try {
            ConnectionKeepAliveStrategy kas = new ZeroKeepAliveStrategy(this);

            // Назначаем таймауты
            RequestConfig cfg = RequestConfig.custom()
                    .setConnectTimeout(30000).setSocketTimeout(30000).build();

            // Фабрика соединений для http/https
            Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", SslSupport.createSocketFactory())
                    .build();

            HttpClientConnectionManager manager = new BasicHttpClientConnectionManager(reg);

            httpClient = HttpClientBuilder.create()
                    .setKeepAliveStrategy(kas)
                    .setDefaultRequestConfig(cfg)
                    .setConnectionManager(manager)
                    .build();
        } catch (Exception ex) {
            // Any failure while building, including one from the https socket factory, is wrapped;
            // httpClient then stays null, so the next request tries again.
            throw new KeyClientException(ex);
        }
    }

}
