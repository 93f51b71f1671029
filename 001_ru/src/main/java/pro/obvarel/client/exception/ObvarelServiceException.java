package pro.obvarel.client.exception;

/**
 * The server could not be reached or refused a message.
 */
public class ObvarelServiceException extends Exception {

    public ObvarelServiceException(String message) {
        super(message);
    }

    public ObvarelServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
