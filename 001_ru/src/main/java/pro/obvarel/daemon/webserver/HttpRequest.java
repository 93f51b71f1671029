package pro.obvarel.daemon.webserver;

import pro.obvarel.daemon.web.app.SessionContext;

/**
 * A request as the handlers see it: its method, its path without the query, and the session a
 * session handler has bound to it.
 */
public class HttpRequest {

    private final String method;
    private final String path;
    private SessionContext session;

    public HttpRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public SessionContext getSession() {
        return session;
    }

    public void setSession(SessionContext session) {
        this.session = session;
    }

    @Override
    public String toString() {
        return method + " " + path;
    }
}
