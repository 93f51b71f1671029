/*
 * Result of a Connector call: a server error code, a service error code and a typed data payload.
 * From outside the class, only the three-argument constructor sets these values.
 * DefaultOnlineRequest treats a call as successful only when both codes are 0, and when both are
 * nonzero it reports the server code.
 */
package ru.torteza.input.model.advanced.actions.request;

public class Response<T> {
    private int serverError;
    private int serviceError;
    private T data;

    private Response(int serverError, int serviceError) {
        this.serverError = serverError;
        this.serviceError = serviceError;
    }

    public Response(int serverError, int serviceError, T data) {
        this.serverError = serverError;
        this.serviceError = serviceError;
        this.data = data;
    }

    public final T getData() {
        return data;
    }

    private void setData(T data) {
        this.data = data;
    }

    /**
     * Getters are final so subclasses cannot change what the codes report.
     */
    public final int getServerError() {
        return serverError;
    }

    private void setServerError(int serverError) {
        this.serverError = serverError;
    }

    public final int getServiceError() {
        return serviceError;
    }

    private void setServiceError(int serviceError) {
        this.serviceError = serviceError;
    }

    @Override
    public String toString() {
        return "Response{" +
                "serverError=" + serverError +
                ", serviceError=" + serviceError +
                ", data=" + data +
                '}';
    }
}
