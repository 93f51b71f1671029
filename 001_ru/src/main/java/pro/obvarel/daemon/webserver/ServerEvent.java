/*
 * Carries a route path and any payload; RequestContext serializes it as JSON to the connected
 * WebSocket clients.
 */
package pro.obvarel.daemon.webserver;

/**
 * Data pushed to the connected clients on a route.
 */
public class ServerEvent {

    private final String route;
    private final Object data;

    public ServerEvent(Route route, Object data) {
        if (route == null) throw new IllegalArgumentException("Route is null");
        // Only the path string is kept, so the JSON shows the route as plain text.
        this.route = route.getPath();
        this.data = data;
    }

    public String getRoute() {
        return route;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ServerEvent{route=" + route + ", data=" + data + '}';
    }
}
