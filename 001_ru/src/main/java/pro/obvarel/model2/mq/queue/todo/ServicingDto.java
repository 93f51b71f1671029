/*
 * Holds one servicing id, read from the JSON key id into servicingId and left at 0 when that key
 * is missing.
 */
package pro.obvarel.model2.mq.queue.todo;

import com.google.gson.annotations.SerializedName;

public class ServicingDto {

    @SerializedName("id")
    private long servicingId;

    public long getServicingId() {
        return servicingId;
    }

    @Override
    public String toString() {
        return "ServicingDto(id=" + this.getServicingId() + ")";
    }
}
