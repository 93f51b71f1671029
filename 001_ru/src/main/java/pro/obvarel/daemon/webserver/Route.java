/*
 * Holds the path string an event is pushed on; the second constructor joins an endpoint's base
 * path and a sub path, so /a and /b give /a/b.
 */
package pro.obvarel.daemon.webserver;

import pro.obvarel.daemon.webserver.handler.Endpoint;

/**
 * The path that a server event is pushed on.
 */
public class Route {

    private final String path;

    public Route(String path) {
        this.path = path;
    }

    public Route(Endpoint endpoint, String subPath) {
        this(endpoint.getPath() + subPath);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
