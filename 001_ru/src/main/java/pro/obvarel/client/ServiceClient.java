/*
 * Sends the point's messages to its server and turns every failure into one checked exception.
 * Each public service method goes through post, which writes the ServiceRequest as JSON and builds
 * a POST with request, and then through call, which sends it, checks the status, parses the body
 * as a ServiceResponse and checks its success flag. The ping takes the same call path with a GET.
 * The three service objects are inner instances, so they share this client's base URL, point id
 * supplier, HTTP client and mapper.
 */
package pro.obvarel.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonSyntaxException;
import pro.obvarel.json.JsonUtils;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.pco.operation.PcoOperationDto;
import pro.obvarel.model.point.board.event.BoardEvent;
import pro.obvarel.model.point.postamat.luggage.LuggageExtensionPaidDto;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidDto;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidOperationDto;
import pro.obvarel.model.sale.PointDeviceDocumentDto;
import pro.obvarel.model2.sale.loyalty.LoyaltyOperationDto;

/**
 * The link to the point's server: JSON over HTTP. Messages go as a ServiceRequest by POST to the
 * path of their service (/point, /luggage under the base URL), the ping is a GET of /ping; every
 * call names the point in the X-Point-Id header. An answer other than HTTP 200 with code 0 is an
 * error.
 */
public class ServiceClient {

    private final String baseUrl;
    /**
     * Asked for the id each time a request is built rather than once, so the header follows any
     * change of the id between calls.
     */
    private final Supplier<?> pointId;
    /**
     * One client for all calls; a connection must open within 10 seconds, while each request also
     * gets its own 30-second limit in request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Used both ways: message bodies out and ServiceResponse answers in.
     */
    private final JsonMapper jsonMapper = JsonUtils.createMapper(false);
    private final PingService pingService = new PingService();
    private final PointService pointService = new PointService();
    private final LuggageService luggageService = new LuggageService();

    /**
     * Only the base URL is checked here; the point id supplier is first used when a request is
     * built.
     */
    public ServiceClient(URI baseUrl, Supplier<?> pointId) {
        if (baseUrl == null) throw new IllegalArgumentException("Base URL is null");
        String url = baseUrl.toString();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.pointId = pointId;
    }

    public PingService getPingService() {
        return pingService;
    }

    public PointService getPointService() {
        return pointService;
    }

    public LuggageService getLuggageService() {
        return luggageService;
    }

    /**
     * Starts a request to the base URL plus path, with a 30-second limit on the whole exchange and
     * the X-Point-Id header; the caller adds the method, body and other headers. URI.create throws
     * IllegalArgumentException if the joined text is not a valid URI.
     */
    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(30))
                .header("X-Point-Id", String.valueOf(pointId.get()));
    }

    /**
     * Checks in order: I/O failure, interruption, a status other than 200, a body that is not
     * valid JSON, and an answer that is null or not successful; each becomes
     * ObvarelServiceException with the request URI in its message. The body is parsed into a raw
     * ServiceResponse, so any data it carries is untyped.
     */
    private ServiceResponse<Void> call(HttpRequest request) throws ObvarelServiceException {
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ObvarelServiceException("Server is not reachable: " + request.uri(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so a calling loop that checks for
            // interruption can still stop.
            Thread.currentThread().interrupt();
            throw new ObvarelServiceException("Interrupted: " + request.uri(), e);
        }
        if (response.statusCode() != 200) {
            throw new ObvarelServiceException("Server answered HTTP " + response.statusCode() + ": " + request.uri());
        }
        ServiceResponse<Void> result;
        try {
            result = jsonMapper.fromJson(response.body(), castResponse());
        } catch (JsonSyntaxException e) {
            throw new ObvarelServiceException("Wrong answer from " + request.uri(), e);
        }
        // A null result is refused the same way as one whose isSuccess is false.
        if (result == null || !result.isSuccess()) {
            throw new ObvarelServiceException("Server refused " + request.uri() + ": " + result);
        }
        return result;
    }

    /**
     * A class literal cannot carry type arguments, so ServiceResponse.class is cast through
     * Class<?> to the parameterised type the mapper's signature wants; the unchecked cast has no
     * effect at run time.
     */
    @SuppressWarnings("unchecked")
    private static Class<ServiceResponse<Void>> castResponse() {
        return (Class<ServiceResponse<Void>>) (Class<?>) ServiceResponse.class;
    }

    /**
     * Sends the message as a UTF-8 JSON body and returns the whole checked answer from call.
     */
    private ServiceResponse<Void> post(String path, ServiceRequest<?> message) throws ObvarelServiceException {
        return call(request(path)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(jsonMapper.toJson(message), StandardCharsets.UTF_8))
                .build());
    }

    /**
     * Passes only if the server answers 200 with a successful ServiceResponse, the same rule as
     * for messages.
     */
    public class PingService {
        public void ping() throws ObvarelServiceException {
            call(request("/ping").GET().build());
        }
    }

    /**
     * Every method posts to the same /point path and builds the same kind of request; they differ
     * only in the payload type each accepts.
     */
    public class PointService {
        public ServiceResponse<Void> sendNetworkInterfaces(ServiceRequest<BoardEvent> request) throws ObvarelServiceException {
            return post("/point", request);
        }

        public ServiceResponse<Void> sendPcoOperation(ServiceRequest<PcoOperationDto> request) throws ObvarelServiceException {
            return post("/point", request);
        }

        public ServiceResponse<Void> sendPointDeviceDocument(ServiceRequest<PointDeviceDocumentDto> request) throws ObvarelServiceException {
            return post("/point", request);
        }

        public ServiceResponse<Void> sendLoyaltyOperation(ServiceRequest<LoyaltyOperationDto> request) throws ObvarelServiceException {
            return post("/point", request);
        }

        /**
         * Any other event of the point.
         */
        public ServiceResponse<Void> sendEvent(ServiceRequest<?> request) throws ObvarelServiceException {
            return post("/point", request);
        }
    }

    /**
     * Same pattern as PointService, but every message goes to /luggage.
     */
    public class LuggageService {
        public ServiceResponse<Void> sendLuggagePaidStorage(ServiceRequest<LuggagePaidDto> request) throws ObvarelServiceException {
            return post("/luggage", request);
        }

        public ServiceResponse<Void> sendLuggageExtensionPaidStorage(ServiceRequest<LuggageExtensionPaidDto> request) throws ObvarelServiceException {
            return post("/luggage", request);
        }

        public ServiceResponse<Void> sendLuggagePaidOperationAction(ServiceRequest<LuggagePaidOperationDto> request) throws ObvarelServiceException {
            return post("/luggage", request);
        }
    }
}
