package ru.torteza.hdw.proto.essp;

import java.io.IOException;

/**
 * This class is used in {@code TransportLayer} implementations.
 * It indicates that incoming packet has bad sequence flag value.
 */
public class WrongSequenceException extends IOException {
    /**
     * This extends IOException, so the IOException handler in SSPLayer's retry loop also catches
     * it.
     */
    private static final long serialVersionUID = 1L;

    public WrongSequenceException() {
    }

    public WrongSequenceException(String message) {
        super(message);
    }

    public WrongSequenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongSequenceException(Throwable cause) {
        super(cause);
    }

}
