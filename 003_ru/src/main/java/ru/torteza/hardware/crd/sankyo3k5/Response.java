/*
 * Holds one reader reply: the result code, the status parsed from the reply, and a payload.
 * ReaderProtocol sets the payload afterwards, and only for OK replies. A reply is OK only when its
 * result code is 0x50; anything else, 0x4E included, counts as an error. Equality and the hash use
 * result and status alone, so payloads never affect them.
 */
package ru.torteza.hardware.crd.sankyo3k5;

final class Response<T> {
    private static int RESULT_OK = 0x50;
    private static int RESULT_NAK = 0x4e;
    private final int result;
    private final int status;
    /**
     * Null unless set; its type depends on the command that produced the reply.
     */
    private T data;
    
    public Response(final int result, final int status) {
        this.result = result;
        this.status = status;
    }
    
    public boolean isOk() {
        return result == RESULT_OK;
    }
    
    private int getResultCode() {
        return result;
    }
    
    public int getStatus() {
        return status;
    }
    
    public T getData() {
        return data;
    }
    
    public void setData(final T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Both codes are printed as two-digit hex, e.g. result-code=0x50.
        return "Result[" + (isOk() ? "ok" : "error") + ", result-code=" + String.format("0x%02x", result) + ", status-code=" + String.format("0x%02x", status) + ']';
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Response other = (Response) obj;
        if (this.result != other.result) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + this.result;
        hash = 41 * hash + this.status;
        return hash;
    }
}
