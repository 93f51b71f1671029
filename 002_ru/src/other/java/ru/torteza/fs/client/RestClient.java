/*
 * Sends signed JSON requests to the fiscal server and turns the replies into Gson-mapped objects.
 * getEntity, postEntity and putEntity build the path with its encoded query and add the
 * Content-Type, X-Auth-Id and X-Auth-Hash headers. The hash is SHA-256 over method, path with
 * query, body, id and API key. executeHttpRequest then accepts only status 200 replies that carry
 * an X-Fserver-Label header. Failures in the request methods, unchecked ones included, reach the
 * caller as IOException.
 */
package ru.torteza.fs.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import ru.torteza.fs.client.errors.CreateClientException;
import ru.torteza.fs.client.util.HashUtil;

class RestClient {
    private static final String HEADER_NAME_ID = "X-Auth-Id";
    private static final String HEADER_NAME_HASH = "X-Auth-Hash";
    private static final String HEADER_SERVER_LABEL_NAME = "X-Fserver-Label";

    private static final String SIGN_HASH_SEPARATOR = ":";
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private static final String JSON_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    /**
     * Set only in the constructor; executeHttpRequest still checks it for null before each call.
     */
    private CloseableHttpClient client;

    public RestClient () throws IOException {
        try {
            client = new CustomHttpClientBuilder().build();
        } catch (CreateClientException e) {
            // Wrapping CreateClientException means the constructor declares only IOException,
            // which HttpFiscalClient's constructors pass on.
            throw new IOException(e);
        }
    }

    <T> T postEntity(final Class<T> responseType, final String url, final String method,
            final int id, final String apiKey, final Map<String, String> params, final Object body) throws IOException {
        return updateEntity(responseType, url, method, id, apiKey, params, body, new HttpPost());
    }

    <T> T putEntity(final Class<T> responseType, final String url, final String method,
            final int id, final String apiKey, final Map<String, String> params, final Object body) throws IOException {
        return updateEntity(responseType, url, method, id, apiKey, params, body, new HttpPut());
    }

    /**
     * POST and PUT share this path; the caller supplies a fresh request object, and this method
     * sets its URI and entity.
     */
    private <T> T updateEntity(final Class<T> responseType, final String url, final String method,
            final int id, final String apiKey, final Map<String, String> params, final Object body,
            final HttpEntityEnclosingRequestBase httpRequest) throws IOException {
        try {
            String methodWithParams = buildMethodWithParams(method, params);
            httpRequest.setURI(URI.create(url + methodWithParams));

            // TODO: Не уверен, что каждый раз создавать экземпляр Gsone нормально со стороны производительности. Может вынесем в поле класса?
            final Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat(JSON_FORMAT_PATTERN).create();
            // Gson turns a null body, such as the one setDayReportPrinted passes, into the text
            // "null", and that text is both sent and signed.
            final String bodyString = gson.toJson(body);
            httpRequest.setEntity(new ByteArrayEntity(bodyString.getBytes(DEFAULT_CHARSET)));
            // The hash is computed over the exact string placed in the entity, so signing must
            // follow serialization.
            fillHeaders(httpRequest, methodWithParams, id, apiKey, bodyString);
            return executeHttpRequest(httpRequest, responseType);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    <T> T getEntity(final Class<T> responseType, final String url, final String method,
            final int id, final String apiKey, final Map<String, String> params) throws IOException {
        try {
            String methodWithParams = buildMethodWithParams(method, params);
            HttpGet httpGet = new HttpGet(url + methodWithParams);
            // A GET has no body, so an empty string is signed, giving adjacent separators such as
            // "GET:/devices/is-available::7:<apiKey>".
            fillHeaders(httpGet, methodWithParams, id, apiKey, "");
            return executeHttpRequest(httpGet, responseType);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Example: "/day-report/data" with {report_id="15"} gives "/day-report/data?report_id=15".
     * Values are form-encoded as UTF-8 (a space becomes '+') and keys are appended as they are. A
     * null value becomes an empty value. Parameters keep the map's iteration order, which the
     * signature depends on because it covers this string.
     */
    private static String buildMethodWithParams(final String method, final Map<String, String> params) throws IOException {
        final StringBuilder methodWithParams = new StringBuilder();
        methodWithParams.append(method);
        if (null != params && !params.isEmpty()) {
            try {
                methodWithParams.append('?');
                //Экранирование значений параметра
                List<String> result = new ArrayList<String>(params.size());

                // Pairs are collected first so that '&' can be placed between entries and never
                // after the last one.
                for (Map.Entry<String,String> entry : params.entrySet()) {
                    result.add(entry.getKey() + "=" + (
                            null == entry.getValue()?"":URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET.name())
                    ));
                }

                Iterator<String> iterator = result.iterator();
                while (iterator.hasNext()) {
                    final Object obj = iterator.next();
                    if (obj != null)
                        methodWithParams.append(obj);
                    if (iterator.hasNext()) {
                        methodWithParams.append("&");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new IOException("Ошибка при подготовке запроса", e);
            }
        }

        return methodWithParams.toString();
    }

    /**
     * httpRequest.getMethod() supplies "GET", "POST" or "PUT" as the first signed field, so the
     * same path and body sign differently for each verb.
     */
    private static void fillHeaders(final HttpRequestBase httpRequest, final String methodWithParams,
                          final int id, final String apiKey, final String body) {
        // Фиксируем формат данных
        httpRequest.addHeader("Content-Type", "application/json");

        // Формирование заголовков с параметрами авторизации

        //ID ККМ
        httpRequest.addHeader(HEADER_NAME_ID, Integer.toString(id));

        // Генерация заголовка для хэш
        String hash = HashUtil.createSHA256(generateStringForHash(httpRequest.getMethod(),
                methodWithParams, body, id, apiKey));

        // Добавление хэш
        httpRequest.addHeader(HEADER_NAME_HASH, hash);
    }

    /**
     * The client must be built; any reply other than a parsed 200 carrying the server label ends
     * in an IOException.
     */
    private <T> T executeHttpRequest(final HttpRequestBase httpRequest, final Class<T> responseType) throws IOException {
        if (null == client) {
            throw new IOException("Http client not initialized");
        }

        CloseableHttpResponse closeableHttpResponse = client.execute(httpRequest);
        // Any status other than exactly 200 fails, 2xx codes included. The entity is consumed
        // first to release the single pooled connection. The message is the status line, e.g.
        // "HTTP/1.1 500 Internal Server Error".
        if (closeableHttpResponse.getStatusLine().getStatusCode() != 200) {
            // Очистка потока
            EntityUtils.consume(closeableHttpResponse.getEntity());
            throw new IOException(closeableHttpResponse.getStatusLine().toString());
        } else if (closeableHttpResponse.getHeaders(HEADER_SERVER_LABEL_NAME) == null
                || closeableHttpResponse.getHeaders(HEADER_SERVER_LABEL_NAME).length == 0) {
            // Очистка потока
            EntityUtils.consume(closeableHttpResponse.getEntity());
            // A 200 without the X-Fserver-Label header is still treated as the fiscal server being
            // unavailable.
            throw new IOException("Fiscal server not available");
        } else {
            // Reading the whole entity as UTF-8 text also frees the connection for the next
            // request.
            String resp = EntityUtils.toString(closeableHttpResponse.getEntity(), DEFAULT_CHARSET.name());
            if (null != resp) {
                // TODO: Не уверен, что каждый раз создавать экземпляр Gsone нормально со стороны производительности. Может вынесем в поле класса?
                final Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat(JSON_FORMAT_PATTERN).create();

                try {
                    // responseType decides which model the JSON is mapped to, using the same date
                    // pattern as the requests.
                    return gson.fromJson(resp, responseType);
                } catch (JsonSyntaxException jpe) {
                    throw new IOException("Error parse response", jpe);
                } catch (Exception e) {
                    throw new IOException("Unknown error", e);
                }
            } else {
                throw new IOException("Empty response");
            }
        }
    }

    /**
     * Joins the values with ":" using their string forms, so a null becomes "null". Example:
     * ("POST", "/fs/payment", "{...}", 7, key) gives "POST:/fs/payment:{...}:7:" followed by the
     * key.
     */
    private static String generateStringForHash(final Object ... params) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< params.length; i++) {
                if (i>0) {
                    sb.append(SIGN_HASH_SEPARATOR);
                }
                sb.append(params[i]);
        }
        return sb.toString();
    }
}
