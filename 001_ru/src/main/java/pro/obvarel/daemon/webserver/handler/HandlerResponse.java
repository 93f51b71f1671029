/*
 * Carries one handler's reply: the numeric code and message the client reads, the data to send,
 * and the HTTP status the server answers with. The shared constants cover the fixed replies, each
 * with null data, while the one-argument constructor wraps data in a plain success. Code 0 means
 * success for both OK and ACCEPTED, so a client can tell them apart only by the HTTP status.
 */
package pro.obvarel.daemon.webserver.handler;

import java.net.HttpURLConnection;

/**
 * A handler's answer: the HTTP status, the application code and message, and the data sent as JSON.
 * UNHANDLED tells the server to offer the request to the next handler of the path.
 */
public class HandlerResponse<T> {

    public static final HandlerResponse<Void> OK = new HandlerResponse<>(0, HttpURLConnection.HTTP_OK, "OK", null);
    public static final HandlerResponse<Void> ACCEPTED = new HandlerResponse<>(0, HttpURLConnection.HTTP_ACCEPTED, "Accepted", null);
    public static final HandlerResponse<Void> UNKNOWN_REQUEST = new HandlerResponse<>(1, HttpURLConnection.HTTP_BAD_REQUEST, "Unknown request", null);
    public static final HandlerResponse<Void> NOT_ALLOWED = new HandlerResponse<>(2, HttpURLConnection.HTTP_FORBIDDEN, "Not allowed", null);
    public static final HandlerResponse<Void> INVALID_STATE = new HandlerResponse<>(3, HttpURLConnection.HTTP_CONFLICT, "Invalid state", null);
    public static final HandlerResponse<Void> NOT_FOUND = new HandlerResponse<>(4, HttpURLConnection.HTTP_NOT_FOUND, "Not found", null);
    /**
     * Uses the same HTTP 404 as NOT_FOUND, and only code 5 separates them, so callers must compare
     * the instance or the code, not the status.
     */
    public static final HandlerResponse<Void> UNHANDLED = new HandlerResponse<>(5, HttpURLConnection.HTTP_NOT_FOUND, "Unhandled", null);

    private final int code;
    /**
     * Gson skips transient fields by default, so the status goes on the HTTP status line and not
     * into the JSON body.
     */
    private final transient int httpStatus;
    private final String message;
    private final Object data;

    public HandlerResponse(Object data) {
        this(0, HttpURLConnection.HTTP_OK, "OK", data);
    }

    public HandlerResponse(int code, int httpStatus, String message, Object data) {
        this.code = code;
        this.httpStatus = httpStatus;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HandlerResponse{code=" + code + ", httpStatus=" + httpStatus + ", message='" + message + "', data=" + data + '}';
    }
}
