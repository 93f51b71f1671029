/*
 * Holds a base path that must start with a slash; Route appends sub paths to it to build event
 * paths.
 */
package pro.obvarel.daemon.webserver.handler;

/**
 * The base path of a group of routes.
 */
public class Endpoint {

    private final String path;

    public Endpoint(String path) {
        if (path == null || !path.startsWith("/")) throw new IllegalArgumentException("Wrong path: " + path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
