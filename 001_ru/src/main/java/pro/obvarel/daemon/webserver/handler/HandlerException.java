package pro.obvarel.daemon.webserver.handler;

/**
 * A request that a handler refuses; the server answers it with Bad Request and the message.
 */
public class HandlerException extends Exception {

    public HandlerException(String message) {
        super(message);
    }

    public HandlerException(Throwable cause) {
        super(cause);
    }

    public HandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
