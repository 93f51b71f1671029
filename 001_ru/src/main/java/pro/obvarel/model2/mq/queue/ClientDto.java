/*
 * Read-only view of a queued client: its id, queue id and ticket number. It has no constructor or
 * setter, so the values arrive only through reflective filling.
 */
package pro.obvarel.model2.mq.queue;

import com.google.gson.annotations.SerializedName;

public class ClientDto {

    /**
     * The JSON key id maps to clientId; when that key is absent, the long keeps its default of 0.
     */
    @SerializedName("id")
    private long clientId;

    @SerializedName("queueId")
    private int queueId;

    @SerializedName("ticketNumber")
    private String ticketNumber;

    public long getClientId() {
        return clientId;
    }

    public int getQueueId() {
        return queueId;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    @Override
    public String toString() {
        return "ClientDto(id=" + this.getClientId() + ", queueId=" + this.getQueueId() + ", ticketNumber=" + this.getTicketNumber() + ")";
    }
}
