/*
 * Incoming manager event: an action plus the manager, location, client and servicing it concerns.
 * It has no constructor or setters, so all five fields come from deserialization. Any field the
 * JSON omits stays null, or 0 in the case of locationId.
 */
package pro.obvarel.model2.mq.queue.todo;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.model2.mq.queue.ClientDto;
import pro.obvarel.model2.mq.queue.ManagerDto;

public class ManagerEventDto {
    @SerializedName("action")
    private Action action;

    @SerializedName("manager")
    private ManagerDto manager;

    @SerializedName("locationId")
    private int locationId;

    @SerializedName("client")
    private ClientDto client;

    @SerializedName("servicing")
    private ServicingDto servicing;

    public Action getAction() {
        return action;
    }

    public ManagerDto getManager() {
        return manager;
    }

    public int getLocationId() {
        return locationId;
    }

    public ClientDto getClient() {
        return client;
    }

    public ServicingDto getServicing() {
        return servicing;
    }

    @Override
    public String toString() {
        return "ManagerEventDto(action=" + this.getAction() + ", manager=" + this.getManager() + ", locationId=" + this.getLocationId() + ", client=" + this.getClient() + ", servicing=" + this.getServicing() + ")";
    }

    /**
     * The constants have no SerializedName, so incoming action strings must match these names
     * exactly, including case.
     */
    public enum Action {
        Ready,
        ClientAssigned,
        ClientRecall,
        ClientServicing,
        ClientServiced
    }
}
