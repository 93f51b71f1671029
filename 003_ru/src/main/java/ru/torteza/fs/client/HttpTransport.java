/*
 * Sends HTTP requests to the fiscal server with Apache HttpClient and turns the JSON replies into
 * response objects with Gson. Each request is signed with two headers: the numeric id, and a
 * digest over the HTTP method, the path with its query string, the body, the id and the API key.
 * That path string is built once and used both in the URI and in the hash, so the two always
 * match. Every failure, including a non-200 status or a missing server-label header, reaches the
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import ru.torteza.fs.client.digest.DigestHex;
import ru.torteza.fs.client.errors.CreateClientException;

final class HttpTransport {

    /**
     * Request headers carry the id and the signature. The label header is required on every
     * response before its body is read.
     */
    private static final String AUTH_ID_HEADER = "X-Auth-Id";
    private static final String AUTH_HASH_HEADER = "X-Auth-Hash";
    private static final String FSERVER_LABEL_HEADER = "X-Fserver-Label";
    private static final String SEPARATOR = ":";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private CloseableHttpClient httpClient;

    /**
     * A CreateClientException from the client builder is rethrown as IOException, so callers see a
     * single checked type.
     */
    public HttpTransport() throws IOException {
        try {
            httpClient = new CustomHttpClientBuilder().build();
        } catch (CreateClientException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * GET requests sign an empty body. Any exception, including IOException from executeRequest,
     * is wrapped in a new IOException, so the original error is found as its cause.
     */
    final <T> T getRequest(Class<T> responseType, String url, String method, int id, String apiKey, Map<String, String> params) throws IOException {
        try {
            final String methodWithParams = buildMethodWithParams(method, params);

            final HttpRequestBase httpRequest = new HttpGet(url + methodWithParams);
            addHeaders(httpRequest, methodWithParams, id, apiKey, "");

            return executeRequest(httpRequest, responseType);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Sends the JSON form of body as a POST.
     */
    final <T> T postRequest(Class<T> responseType, String url, String method, int id, String apiKey, Map<String, String> params, Object body) throws IOException {
        return sendRequest(responseType, url, method, id, apiKey, null, body, new HttpPost());
    }

    /**
     * Sends params in the query string of a PUT request.
     */
    final <T> T putRequest(Class<T> responseType, String url, String method, int id, String apiKey, Map<String, String> params, Object body) throws IOException {
        return sendRequest(responseType, url, method, id, apiKey, params, null, new HttpPut());
    }

    private <T> T sendRequest(Class<T> responseType, String url, String method, int id, String apiKey, Map<String, String> params, Object body, HttpEntityEnclosingRequestBase httpRequest) throws IOException {
        try {
            final String methodWithParams = buildMethodWithParams(method, params);

            httpRequest.setURI(URI.create(url + methodWithParams));

            // Uses the same Gson settings as executeRequest, so dates are written and read in one
            // format. The exact JSON string built here is both the request entity and the body
            // part of the hash.
            final Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .setDateFormat(DATE_FORMAT)
                    .create();
            String bodyString = gson.toJson(body);
            httpRequest.setEntity(new ByteArrayEntity(bodyString.getBytes(UTF8)));

            addHeaders(httpRequest, methodWithParams, id, apiKey, bodyString);

            return executeRequest(httpRequest, responseType);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Appends "?" and "key=value" pairs joined by "&". Values are URL-encoded as UTF-8 and keys
     * are not. A null value gives "key=". For example, {report_id=42} gives
     * "/day-report/data?report_id=42".
     */
    private static String buildMethodWithParams(final String method, final Map<String, String> params) throws IOException {
        final StringBuilder methodWithParams = new StringBuilder();
        methodWithParams.append(method);
        if (params != null && !params.isEmpty()) {
            try {
                methodWithParams.append('?');
                final List<String> result = new ArrayList<>(params.size());

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    result.add(entry.getKey() + "=" + (entry.getValue() == null
                            ? ""
                            : URLEncoder.encode(entry.getValue(), UTF8.name())));
                }

                Iterator i = result.iterator();
                while (i.hasNext()) {
                    Object obj;
                    if ((obj = i.next()) != null) {
                        methodWithParams.append(obj);
                    }
                    if (i.hasNext()) {
                        methodWithParams.append("&");
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                throw new IOException("Ошибка при подготовке запроса", ex);
            }
        }
        return methodWithParams.toString();
    }

    /**
     * The hash input takes the HTTP verb from the request object, so GET, POST and PUT calls on
     * the same path produce different signatures.
     */
    private static void addHeaders(HttpRequestBase httpRequest, String methodWithParams, int id, String apiKey, String body) {
        httpRequest.addHeader("Content-Type", "application/json");
        httpRequest.addHeader(AUTH_ID_HEADER, Integer.toString(id));

        final String hash = DigestHex.sha256(buildHashInput(httpRequest.getMethod(), methodWithParams, body, id, apiKey));
        httpRequest.addHeader(AUTH_HASH_HEADER, hash);
    }

    /**
     * A non-200 status or a missing label header causes the entity to be consumed before the
     * exception, which releases the connection. The body is read as UTF-8 only after both checks
     * pass.
     */
    private <T> T executeRequest(HttpRequestBase httpRequest, Class<T> responseType) throws IOException {
        if (httpClient == null) {
            throw new IOException("Http client not initialized");
        }

        final HttpResponse httpResponse = httpClient.execute(httpRequest);

        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new IOException(httpResponse.getStatusLine().toString());
        }

        if (httpResponse.getHeaders(FSERVER_LABEL_HEADER) == null
                || httpResponse.getHeaders(FSERVER_LABEL_HEADER).length == 0) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new IOException("Fiscal server not available");
        }

        final String resp = EntityUtils.toString(httpResponse.getEntity(), UTF8.name());

        if (resp == null) {
            throw new IOException("Empty response");
        }

        final Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setDateFormat(DATE_FORMAT)
                .create();

        try {
            return gson.fromJson(resp, responseType);
        } catch (JsonSyntaxException jpe) {
            throw new IOException("Error parse response", jpe);
        } catch (Exception ex) {
            throw new IOException("Unknown error", ex);
        }
    }

    /**
     * Joins exactly the first five arguments with ":". For GET, "/day-report/data?report_id=7", an
     * empty body, id 5 and key K this gives "GET:/day-report/data?report_id=7::5:K".
     */
    private static String buildHashInput(Object... params) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(params[i]);
        }

        return sb.toString();
    }

}
