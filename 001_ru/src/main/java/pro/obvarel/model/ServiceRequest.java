package pro.obvarel.model;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

/**
 * A message to the server: the point's id of it (the server answers a repeated id only once),
 * the kind of message, when it was made (ms since the epoch) and the data.
 */
@Keep
public class ServiceRequest<T> {
    @SerializedName("id")
    private final int id;
    @SerializedName("type")
    private final int type;
    @SerializedName("created")
    private final long created;
    @SerializedName("data")
    private final T data;

    public ServiceRequest(int id, int type, long created, T data) {
        this.id = id;
        this.type = type;
        this.created = created;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getCreated() {
        return created;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ServiceRequest(id=" + id + ", type=" + type + ", created=" + created + ", data=" + data + ")";
    }
}
