package ru.torteza.fs.client;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.dayreport.DayReportResponse;
import ru.torteza.fs.client.model.dayreport.DayReportUnprintedResponse;
import ru.torteza.fs.client.model.params.AuthParams;
import ru.torteza.fs.client.model.params.RalriroParams;
import ru.torteza.fs.client.model.payment.FiscalRequest;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.payment.PaymentResponse;
import ru.torteza.fs.client.model.producers.AuthParamsProducer;
import ru.torteza.fs.client.model.producers.RalriroParamsProducer;

/**
 * Клиент для взаимодействия с фискальным сервером.
 */
public class HttpFiscalClient implements FiscalClient {
    /**
     * Length limits applied by adjustField to outgoing text fields.
     */
    private static final int SERVICE_NAME_LENGTH = 64;
    private static final int SERVICE_GROUP_LENGTH = 20;
    private static final int ACCOUNT_LENGTH = 40;
    private static final int SERVER_LENGTH = 30;
    private static final int POINT_GROUP_LENGTH = 20;
    private static final int CITY_CODE_LENGTH = 10;

    private final AuthParamsProducer authParamsProducer;
    /**
     * Not final: only the two-argument constructor sets it.
     */
    private RalriroParamsProducer ralriroParamsProducer;
    private final RestClient restClient;

    /**
     * Создание нового экземпляра клиента.
     * @param authParamsProducer производитель параметров авторизации(не может быть равным null).
     * @throws IOException {@link RestClient#RestClient() RestClient()}
     */
    public HttpFiscalClient (final AuthParamsProducer authParamsProducer) throws IOException {
        // Fail at construction rather than on the first request.
        if (null ==authParamsProducer) {
            throw new NullPointerException("Authorization parameters producer is null");
        }

        this.authParamsProducer = authParamsProducer;
        this.restClient = new RestClient();
    }

    /**
     * Создание нового экземпляра клиента.
     * @param authParamsProducer производитель параметров авторизации(не может быть равным null).
     * @param ralriroParamsProducer производитель параметров для Ralriro(не может быть равным null)
     * @throws IOException {@link RestClient#RestClient() RestClient()}
     */
    public HttpFiscalClient(final AuthParamsProducer authParamsProducer,
                            final RalriroParamsProducer ralriroParamsProducer) throws IOException {
        // The auth producer is checked by the delegated constructor before the Ralriro producer
        // is checked.
        this(authParamsProducer);

        if(null == ralriroParamsProducer) {
            throw new NullPointerException("Ralriro parameters producer is null");
        }
        this.ralriroParamsProducer = ralriroParamsProducer;
    }

    /**
     * Проверка работоспособность фискальных устройств.
     * @return {@link Response Response}
     * @throws IOException {@link RestClient#getEntity(Class, String, String, int, String, Map) getEntity(Class, String, String, int, String, Map)}
     */
    @Override
    public Response devicesAvailable() throws IOException {
        // Parameters are read from the producer on every call and validated before any request is
        // sent.
        validateAuthParams(authParamsProducer.getParams());

        return restClient.getEntity(Response.class, authParamsProducer.getParams().getUrl(),"/devices/is-available",
                authParamsProducer.getParams().getId(), authParamsProducer.getParams().getApiKey(), null);
    }

    /**
     * Обработка платежа через фискальное устройство.
     * @param paymentRequest требование платежа(не может быть равным null)
     * @return {@link PaymentResponse PaymentResponse}
     * @throws IOException {@link RestClient#postEntity(Class, String, String, int, String, Map, Object) postEntity(Class, String, String, int, String, Map, Object)}
     */
    @Override
    public PaymentResponse pcPay(final PaymentRequest paymentRequest) throws IOException {
        // Order: auth, then Ralriro parameters, then the request itself; the first failure throws
        // before anything is sent.
        validateAuthParams(authParamsProducer.getParams());
        validateRalriroParams(ralriroParamsProducer.getParams());
        PaymentRequest paymentRequestAdjust = validateAndAdjustPaymentRequest(paymentRequest);
        // Server, point group and city code are shortened; agentId and pointNum are passed
        // unchanged.
        FiscalRequest fiscalRequest = new FiscalRequest(paymentRequestAdjust ,
                adjustField(ralriroParamsProducer.getParams().getServer(), SERVER_LENGTH),
                ralriroParamsProducer.getParams().getAgentId(),
                ralriroParamsProducer.getParams().getPointNum(),
                adjustField(ralriroParamsProducer.getParams().getPointGroup(), POINT_GROUP_LENGTH),
                adjustField(ralriroParamsProducer.getParams().getCityCode(), CITY_CODE_LENGTH));

        return restClient.postEntity(PaymentResponse.class, authParamsProducer.getParams().getUrl(), "/fs/payment",
                authParamsProducer.getParams().getId(), authParamsProducer.getParams().getApiKey(), null, fiscalRequest);
    }

    /**
     * Получить список дневных отчетов, которые не были напечатаны.
     * @return {@link DayReportUnprintedResponse DayReportUnprintedResponse}
     * @throws IOException {@link RestClient#getEntity(Class, String, String, int, String, Map) getEntity(Class, String, String, int, String, Map)}
     */
    @Override
    public DayReportUnprintedResponse getUnprintedDayReports() throws IOException {
        validateAuthParams(authParamsProducer.getParams());

        return restClient.getEntity(DayReportUnprintedResponse.class, authParamsProducer.getParams().getUrl(),
                "/day-report/unprinted", authParamsProducer.getParams().getId(), authParamsProducer.getParams().getApiKey(), null);
    }


    /**
     * Получить данные дневного отчета.
     * @param reportId идентификатор отчета
     * @return {@link DayReportResponse DayReportResponse}
     * @throws IOException {@link RestClient#getEntity(Class, String, String, int, String, Map) getEntity(Class, String, String, int, String, Map)}
     */
    @Override
    public DayReportResponse getDayReportData(final int reportId) throws IOException {
        validateAuthParams(authParamsProducer.getParams());
        // LinkedHashMap keeps insertion order, which fixes the query string that is also signed in
        // the hash header.
        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("report_id", Integer.toString(reportId));
        return restClient.getEntity(DayReportResponse.class, authParamsProducer.getParams().getUrl(),
                "/day-report/data", authParamsProducer.getParams().getId(), authParamsProducer.getParams().getApiKey(), params);
    }

    /**
     * Установить отметку о печати дневного отчета.
     * @param reportId идентификатор отчета
     * @return {@link Response Response}
     * @throws IOException {@link RestClient#putEntity(Class, String, String, int, String, Map, Object) putEntity(Class, String, String, int, String, Map, Object)}
     */
    @Override
    public Response setDayReportPrinted(final int reportId) throws IOException {
        validateAuthParams(authParamsProducer.getParams());

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("report_id", Integer.toString(reportId));

        return restClient.putEntity(Response.class, authParamsProducer.getParams().getUrl(), "/day-report/set-printed",
                authParamsProducer.getParams().getId(), authParamsProducer.getParams().getApiKey(), params, null);
    }

    /**
     * Checks run in order and only the first failure is reported; id must be at least 1.
     */
    private static void validateAuthParams(final AuthParams authParams) {
        if (null == authParams) {
            throw new NullPointerException("Authorization parameters is null");
        } else if (null == authParams.getUrl() || authParams.getUrl().isEmpty()) {
            throw new IllegalArgumentException("Url parameter is null or empty");
        } else if (null == authParams.getApiKey() || authParams.getApiKey().isEmpty()) {
            throw new IllegalArgumentException("Api_key parameter is null or empty");
        } else if (authParams.getId() < 1) {
            throw new IllegalArgumentException("Id less one");
        }
    }

    /**
     * Server must be non-empty; agentId and pointNum must be at least 1.
     */
    private static void validateRalriroParams(final RalriroParams ralriroParams) {
        if (null == ralriroParams.getServer() || ralriroParams.getServer().isEmpty()) {
            throw new IllegalArgumentException("Server is null or empty");
        } else if (ralriroParams.getAgentId() < 1) {
            throw new IllegalArgumentException("Agent_id less one");
        } else if (ralriroParams.getPointNum() < 1) {
            throw new IllegalArgumentException("Point_num less one");
        }
    }

    /**
     * Returns a new request with shortened text fields. The original is not modified. Service
     * group may be null.
     */
    private static PaymentRequest validateAndAdjustPaymentRequest(PaymentRequest paymentRequest) {
        if (null == paymentRequest) {
            throw new NullPointerException("PaymentRequest");
        } else if (null == paymentRequest.getAccount() || paymentRequest.getAccount().isEmpty()) {
            throw new IllegalArgumentException("Account is null or empty");
        } else if (null == paymentRequest.getServiceName() || paymentRequest.getServiceName().isEmpty()) {
            throw new IllegalArgumentException("Service_name is null or empty");
        } else if (paymentRequest.getSumIn() <= 0) {
            throw new IllegalArgumentException("Sum_in must be greater than 0");
        } else if (paymentRequest.getSumOut() <= 0) {
            throw new IllegalArgumentException("Sum_out must be greater than 0");
        } else if (paymentRequest.getSumComm() < 0) {
            throw new IllegalArgumentException("Sum_comm must be at least 0");
        } else if (paymentRequest.getSumChange() < 0) {
            throw new IllegalArgumentException("Sum_change must be at least 0");
        } else {
            // Example: out 100, comm 5, change 15 means sumIn must be exactly 120.
            int sumInCalculated= paymentRequest.getSumOut()+paymentRequest.getSumComm()+paymentRequest.getSumChange();

            if (paymentRequest.getSumIn() != sumInCalculated) {
                throw new IllegalArgumentException("Sum_in is not equal to the sum (out + comm + change)");
            }
        }

        return new PaymentRequest( paymentRequest.getDocNum(), paymentRequest.getServiceId(),
                adjustField(paymentRequest.getServiceName(), SERVICE_NAME_LENGTH),
                adjustField(paymentRequest.getServiceGroup(), SERVICE_GROUP_LENGTH),
                adjustField(paymentRequest.getAccount(), ACCOUNT_LENGTH),
                paymentRequest.getSumIn(), paymentRequest.getSumOut(),paymentRequest.getSumComm(),
                paymentRequest.getSumChange(), paymentRequest.getPointTime(), paymentRequest.getRecipient()
        );

    }

    /**
     * Null passes through. A longer string is cut to size-2 characters plus "..". Example: a
     * 70-char service name with size 64 becomes 62 chars + ".." = 64.
     */
    private static String adjustField(final String field, final int size) {
        if (null != field && field.length() > size) {
            return field.substring(0, size - 2) + "..";
        } else {
            return field;
        }
    }
}
