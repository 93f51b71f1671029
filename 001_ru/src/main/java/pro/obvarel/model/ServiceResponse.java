/*
 * Holds the server's reply as Gson reads it: a numeric result code, status and message texts, and
 * a payload typed by T. The three-argument constructor leaves the payload null.
 */
package pro.obvarel.model;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

/**
 * The server's answer: code 0 is success; status and message describe it; data is what it returns.
 */
@Keep
public class ServiceResponse<T> {
    @SerializedName("code")
    private final int code;
    @SerializedName("status")
    private final String status;
    @SerializedName("message")
    private final String message;
    @SerializedName("data")
    private final T data;

    public ServiceResponse(int code, String status, String message) {
        this(code, status, message, null);
    }

    public ServiceResponse(int code, String status, String message, T data) {
        this.code = code;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Success rests on the code alone, so code 0 counts as success whatever the status or message
     * say.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // The data is left out of this text.
        return "ServiceResponse(code=" + code + ", status=" + status + ", message=" + message + ")";
    }
}
