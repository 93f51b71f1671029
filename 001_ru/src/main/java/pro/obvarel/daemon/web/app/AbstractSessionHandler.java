/*
 * Binds every incoming request, GET or not, to the registry's session of this handler's type, then
 * passes it to a subclass dispatch method with its query map or raw body. The session is looked up
 * again on each request, so a request of another app type may have ended the previous session in
 * between. A busy session makes the lookup throw, and the request is refused before any dispatch.
 */
package pro.obvarel.daemon.web.app;

import java.net.HttpURLConnection;
import java.util.Map;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;

/**
 * A handler of an app that works in a client session: each request is bound to the session of the
 * app's type before it is dispatched.
 */
public abstract class AbstractSessionHandler extends WebHandler {

    /**
     * Shared answers for subclasses; the second argument is the HTTP status the server sends, here
     * 404 and 500.
     */
    protected static final HandlerResponse<Void> OPERATION_NOT_FOUND =
            new HandlerResponse<>(120, HttpURLConnection.HTTP_NOT_FOUND, "Operation not found", null);
    protected static final HandlerResponse<Void> DEVICE_ERROR =
            new HandlerResponse<>(122, HttpURLConnection.HTTP_INTERNAL_ERROR, "Device error", null);

    private final AppRegistry appRegistry;
    /**
     * Not checked for null; it is handed to the registry as given.
     */
    private final SessionType sessionType;

    protected AbstractSessionHandler(AppRegistry appRegistry, RequestContext context, SessionType sessionType) {
        super(context);
        if (appRegistry == null) throw new IllegalArgumentException("AppRegistry is null");
        this.appRegistry = appRegistry;
        this.sessionType = sessionType;
    }

    @Override
    public HandlerResponse<?> handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        // Binding happens before dispatch so the subclass finds the session on the request; if the
        // registry throws HandlerException for a busy session, the server answers 400.
        request.setSession(appRegistry.getSession(sessionType));
        return dispatchWithQuery(request, params);
    }

    @Override
    public HandlerResponse<?> handle(HttpRequest request, String body) throws HandlerException {
        request.setSession(appRegistry.getSession(sessionType));
        return dispatchWithBody(request, body);
    }

    public abstract HandlerResponse<?> dispatchWithQuery(HttpRequest request, Map<String, String> query) throws HandlerException;

    public abstract HandlerResponse<?> dispatchWithBody(HttpRequest request, String data) throws HandlerException;
}
