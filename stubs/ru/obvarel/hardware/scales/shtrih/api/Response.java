package ru.obvarel.hardware.scales.shtrih.api;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Stand-in for the Shtrih scales' reply: an error code (0 for success) and the data read.
 */
public class Response {
    private final int code;
    private final Object data;

    public Response(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public Object getData() {
        return data;
    }

    /**
     * @return this reply when it is a success; otherwise the error is logged and thrown
     */
    public Response verify(Logger log) throws IOException {
        if (!isSuccess()) {
            log.error("Scales error: {}", this);
            throw new IOException("Scales error: " + code);
        }
        return this;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", data=" + data + '}';
    }
}
