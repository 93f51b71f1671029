package pro.obvarel.daemon.web;

import java.util.Map;

import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;
import pro.obvarel.json.JsonMapper;
import pro.obvarel.json.JsonUtils;

/**
 * A handler of the daemon's local HTTP API. A GET request comes with its query parameters, any
 * other with its body; what a handler does not serve it answers UNHANDLED.
 */
public abstract class WebHandler {

    protected final RequestContext context;
    protected final JsonMapper jsonMapper = JsonUtils.createMapper(false);

    protected WebHandler(RequestContext context) {
        if (context == null) throw new IllegalArgumentException("RequestContext is null");
        this.context = context;
    }

    /**
     * The path prefix the handler serves when the route table names none; null when it names one.
     */
    public String getPath() {
        return null;
    }

    public HandlerResponse<?> handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        return HandlerResponse.UNHANDLED;
    }

    public HandlerResponse<?> handle(HttpRequest request, String body) throws HandlerException {
        return HandlerResponse.UNHANDLED;
    }
}
