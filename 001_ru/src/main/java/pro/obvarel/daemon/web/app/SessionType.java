package pro.obvarel.daemon.web.app;

/**
 * The kinds of client session the daemon's apps run.
 */
public enum SessionType {
    DELIVERY_CLIENT
}
