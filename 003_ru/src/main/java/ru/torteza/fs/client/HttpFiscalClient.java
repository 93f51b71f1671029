/*
 * Validates its inputs locally and then sends calls to the fiscal server over HTTP. Each public
 * method first checks the authorization parameters, which are read from the provider on every call
 * and never cached, so a provider may change them between calls. It then hands the URL, path, id,
 * API key and any query parameters to a single HttpTransport built in the constructor. pay also
 * checks the Ralriro parameters and the payment amounts, and truncates the string fields before it
 * builds the FiscalRequest body. Validation failures throw unchecked exceptions before any network
 * traffic. Transport and server failures come out as IOException.
 */
package ru.torteza.fs.client;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.params.AuthParams;
import ru.torteza.fs.client.model.params.RalriroParams;
import ru.torteza.fs.client.model.payment.FiscalRequest;
import ru.torteza.fs.client.model.payment.FiscalResponse;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.provider.AuthParamsProvider;
import ru.torteza.fs.client.model.provider.RalriroParamsProvider;
import ru.torteza.fs.client.model.response.ListResponse;
import ru.torteza.fs.client.model.response.StringResponse;

public final class HttpFiscalClient implements FiscalClient {

    /**
     * Length caps applied by truncate. A value longer than its cap comes out exactly cap
     * characters long, ending in "..".
     */
    private static final int MAX_SERVICE_NAME_LENGTH = 64;
    private static final int MAX_SERVICE_GROUP_LENGTH = 20;
    private static final int MAX_ACCOUNT_LENGTH = 40;
    private static final int MAX_SERVER_LENGTH = 30;
    private static final int MAX_OPERATOR_LENGTH = 20;
    private static final int MAX_CODE_LENGTH = 10;

    /**
     * Both providers are non-null once a public constructor returns. Every method queries them
     * again on each call instead of keeping the values.
     */
    private final AuthParamsProvider authParamsProducer;
    private RalriroParamsProvider ralriroParamsProducer;
    private final HttpTransport transport;

    /**
     * Null-checks the auth provider and then builds the transport. Building the transport can
     * throw IOException, which is why both constructors declare it.
     */
    private HttpFiscalClient(final AuthParamsProvider authParamsProducer) throws IOException {
        if (authParamsProducer == null) {
            throw new NullPointerException("Authorization parameters producer is null");
        }
        this.authParamsProducer = authParamsProducer;
        transport = new HttpTransport();
    }

    /**
     * Delegates to the private constructor first, so a null auth provider is reported before a
     * null Ralriro provider, and the transport already exists when the Ralriro check throws.
     */
    public HttpFiscalClient(final AuthParamsProvider authParamsProducer,
            final RalriroParamsProvider ralriroParamsProducer) throws IOException {
        this(authParamsProducer);
        if (ralriroParamsProducer == null) {
            throw new NullPointerException("Ralriro parameters producer is null");
        }
        this.ralriroParamsProducer = ralriroParamsProducer;
    }

    @Override
    public final Response checkAvailability() throws IOException {
        // Plain GET with no query parameters. The response is deserialized into the raw Response
        // type.
        validateAuthParams(authParamsProducer.getAuthParams());
        return transport.getRequest(Response.class,
                authParamsProducer.getAuthParams().getUrl(),
                "/devices/is-available",
                authParamsProducer.getAuthParams().getId(),
                authParamsProducer.getAuthParams().getApiKey(),
                null);
    }

    @Override
    public final FiscalResponse pay(final PaymentRequest paymentRequest) throws IOException {
        // Checks run in a fixed order: auth, then Ralriro parameters, then the request. The first
        // failure throws before any network traffic.
        validateAuthParams(authParamsProducer.getAuthParams());
        // The Ralriro parameters are fetched once here for validation. The FiscalRequest below
        // asks the provider for them again.
        final RalriroParams ralriroParams = ralriroParamsProducer.getRalriroParams();
        if (ralriroParams.getServer() == null
                || ralriroParams.getServer().isEmpty()) {
            throw new IllegalArgumentException("Server is null or empty");
        }
        if (ralriroParams.getAgentId() <= 0) {
            throw new IllegalArgumentException("Agent_id less one");
        }
        if (ralriroParams.getPointNum() <= 0) {
            throw new IllegalArgumentException("Point_num less one");
        }
        // A null request is only detected after the auth and Ralriro checks have passed.
        PaymentRequest request = paymentRequest;
        if (request == null) {
            throw new NullPointerException("PaymentRequest");
        }
        if (request.getAccount() == null
                || request.getAccount().isEmpty()) {
            throw new IllegalArgumentException("Account is null or empty");
        }
        if (request.getServiceName() == null
                || request.getServiceName().isEmpty()) {
            throw new IllegalArgumentException("Service_name is null or empty");
        }
        if (request.getSumIn() <= 0) {
            throw new IllegalArgumentException("Sum_in must be greater than 0");
        }
        if (request.getSumOut() < 0) {
            throw new IllegalArgumentException("Sum_out must be at least 0");
        }
        if (request.getSumComm() < 0) {
            throw new IllegalArgumentException("Sum_comm must be at least 0");
        }
        if (request.getSumChange() < 0) {
            throw new IllegalArgumentException("Sum_change must be at least 0");
        }
        // The incoming amount must be split exactly into outgoing, commission and change. For
        // example, in=1000 with out=900, comm=50 and change=50 passes, while in=1000 with
        // change=40 throws. Negative parts were already rejected above.
        int sumInCalculated = request.getSumOut()
                + request.getSumComm()
                + request.getSumChange();
        if (request.getSumIn() != sumInCalculated) {
            throw new IllegalArgumentException("Sum_in is not equal to the sum (out + comm + change)");
        }
        // Обрезаем строки до нужной длины
        request = new PaymentRequest(
                request.getDocNum(),
                request.getServiceId(),
                truncate(request.getServiceName(), MAX_SERVICE_NAME_LENGTH),
                truncate(request.getServiceGroup(), MAX_SERVICE_GROUP_LENGTH),
                truncate(request.getAccount(), MAX_ACCOUNT_LENGTH),
                request.getSumIn(),
                request.getSumOut(),
                request.getSumComm(),
                request.getSumChange(),
                request.getPointTime(),
                request.getRecipient());
        // With nothing paid out, for example in=100, out=0, comm=100, no request is sent and an
        // empty FiscalResponse is returned.
        if (request.getSumOut() == 0) {
            return new FiscalResponse();
        }
        // Server, point group and city code are truncated here, while agent id and point number go
        // in unchanged. The request passed in is the already-truncated copy.
        final FiscalRequest fiscalRequest = new FiscalRequest(
                request,
                truncate(ralriroParamsProducer.getRalriroParams().getServer(), MAX_SERVER_LENGTH),
                ralriroParamsProducer.getRalriroParams().getAgentId(),
                ralriroParamsProducer.getRalriroParams().getPointNum(),
                truncate(ralriroParamsProducer.getRalriroParams().getPointGroup(), MAX_OPERATOR_LENGTH),
                truncate(ralriroParamsProducer.getRalriroParams().getCityCode(), MAX_CODE_LENGTH)
        );
        // The FiscalRequest is sent as the JSON POST body. The server's JSON reply becomes the
        // FiscalResponse.
        return transport.postRequest(FiscalResponse.class,
                authParamsProducer.getAuthParams().getUrl(),
                "/fs/payment",
                authParamsProducer.getAuthParams().getId(),
                authParamsProducer.getAuthParams().getApiKey(),
                null,
                fiscalRequest);
    }

    @Override
    public final ListResponse getUnprintedReports() throws IOException {
        validateAuthParams(authParamsProducer.getAuthParams());
        return transport.getRequest(ListResponse.class,
                authParamsProducer.getAuthParams().getUrl(),
                "/day-report/unprinted",
                authParamsProducer.getAuthParams().getId(),
                authParamsProducer.getAuthParams().getApiKey(),
                null);
    }

    @Override
    public final StringResponse getReportData(int reportId) throws IOException {
        validateAuthParams(authParamsProducer.getAuthParams());
        // LinkedHashMap keeps insertion order, so the query string is built, sent and hashed in
        // the same order. A reportId of 7 gives "/day-report/data?report_id=7".
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("report_id", Integer.toString(reportId));
        return transport.getRequest(StringResponse.class,
                authParamsProducer.getAuthParams().getUrl(),
                "/day-report/data",
                authParamsProducer.getAuthParams().getId(),
                authParamsProducer.getAuthParams().getApiKey(),
                params);
    }

    @Override
    public final Response setReportPrinted(int reportId) throws IOException {
        validateAuthParams(authParamsProducer.getAuthParams());
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("report_id", Integer.toString(reportId));
        // Marks a report as printed with a PUT. The report id travels in the query string, as in
        // getReportData.
        return transport.putRequest(Response.class,
                authParamsProducer.getAuthParams().getUrl(),
                "/day-report/set-printed",
                authParamsProducer.getAuthParams().getId(),
                authParamsProducer.getAuthParams().getApiKey(),
                params,
                null);
    }

    /**
     * Checks run in this order: a null object, then an empty URL, then an empty API key, then id
     * <= 0. Only the first failure is reported.
     */
    private static void validateAuthParams(final AuthParams authParams) {
        if (authParams == null) {
            throw new NullPointerException("Authorization parameters is null");
        }
        if (authParams.getUrl() == null
                || authParams.getUrl().isEmpty()) {
            throw new IllegalArgumentException("Url parameter is null or empty");
        }
        if (authParams.getApiKey() == null
                || authParams.getApiKey().isEmpty()) {
            throw new IllegalArgumentException("Api_key parameter is null or empty");
        }
        if (authParams.getId() <= 0) {
            throw new IllegalArgumentException("Id less one");
        }
    }

    /**
     * The same Ralriro checks that pay applies: non-empty server, positive agent id and point
     * number.
     */
    private static void validateRalriroParams(final RalriroParams ralriroParams) {
        if (ralriroParams.getServer() == null
                || ralriroParams.getServer().isEmpty()) {
            throw new IllegalArgumentException("Server is null or empty");
        }
        if (ralriroParams.getAgentId() <= 0) {
            throw new IllegalArgumentException("Agent_id less one");
        }
        if (ralriroParams.getPointNum() <= 0) {
            throw new IllegalArgumentException("Point_num less one");
        }
    }

    /**
     * Runs the same request checks and truncation that pay performs inline. It returns a new
     * PaymentRequest and never changes the one it is given.
     */
    private static PaymentRequest sanitizePaymentRequest(final PaymentRequest paymentRequest) {
        PaymentRequest request = paymentRequest;
        if (request == null) {
            throw new NullPointerException("PaymentRequest");
        }
        if (request.getAccount() == null
                || request.getAccount().isEmpty()) {
            throw new IllegalArgumentException("Account is null or empty");
        }
        if (request.getServiceName() == null
                || request.getServiceName().isEmpty()) {
            throw new IllegalArgumentException("Service_name is null or empty");
        }
        if (request.getSumIn() <= 0) {
            throw new IllegalArgumentException("Sum_in must be greater than 0");
        }
        if (request.getSumOut() < 0) {
            throw new IllegalArgumentException("Sum_out must be at least 0");
        }
        if (request.getSumComm() < 0) {
            throw new IllegalArgumentException("Sum_comm must be at least 0");
        }
        if (request.getSumChange() < 0) {
            throw new IllegalArgumentException("Sum_change must be at least 0");
        }
        int sumInCalculated = request.getSumOut()
                + request.getSumComm()
                + request.getSumChange();
        if (request.getSumIn() != sumInCalculated) {
            throw new IllegalArgumentException("Sum_in is not equal to the sum (out + comm + change)");
        }
        // Обрезаем строки до нужной длины
        request = new PaymentRequest(
                request.getDocNum(),
                request.getServiceId(),
                truncate(request.getServiceName(), MAX_SERVICE_NAME_LENGTH),
                truncate(request.getServiceGroup(), MAX_SERVICE_GROUP_LENGTH),
                truncate(request.getAccount(), MAX_ACCOUNT_LENGTH),
                request.getSumIn(),
                request.getSumOut(),
                request.getSumComm(),
                request.getSumChange(),
                request.getPointTime(),
                request.getRecipient());

        return request;
    }

    /**
     * A null field or one within the limit is returned as is. A 70-character service name with
     * size 64 becomes its first 62 characters plus "..", 64 in all.
     */
    private static String truncate(String field, int size) {
        if (field != null && field.length() > size) {
            return field.substring(0, size - 2) + "..";
        }
        return field;
    }
}
