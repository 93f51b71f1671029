/*
 * Payload announcing a new client: the message source, numeric ids for point, registrator and
 * location, the client and an optional manager. The constructor is the only way to fill these
 * final fields in code, and it rejects a missing source or client before it assigns anything.
 */
package pro.obvarel.model2.mq.queue.todo;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.model2.mq.SourceDto;
import pro.obvarel.model2.mq.queue.ClientDto;
import pro.obvarel.model2.mq.queue.ManagerDto;

import proguard.annotation.Keep;

@Keep
public class ClientCreationDto {

    @SerializedName("source")
    private final SourceDto source;

    @SerializedName("pointId")
    private final int pointId;

    @SerializedName("registratorId")
    private final int registratorId;

    @SerializedName("locationId")
    private final int locationId;

    @SerializedName("client")
    private final ClientDto client;

    @SerializedName("manager")
    private final ManagerDto manager;

    /**
     * Only source and client are checked. manager may be null, and the three int ids are taken as
     * given, so 0 or negative values pass. source is tested first, so if both are null the
     * exception message is Source is null.
     */
    public ClientCreationDto(SourceDto source, int pointId, int registratorId, int locationId, ClientDto client, ManagerDto manager) {
        if (source == null) {
            throw new IllegalArgumentException("Source is null");
        }
        if (client == null) {
            throw new IllegalArgumentException("ClientDto is null");
        }

        this.source = source;
        this.pointId = pointId;
        this.registratorId = registratorId;
        this.locationId = locationId;
        this.client = client;
        this.manager = manager;
    }

    public SourceDto getSource() {
        return source;
    }

    public int getPointId() {
        return pointId;
    }

    public int getRegistratorId() {
        return registratorId;
    }

    public int getLocationId() {
        return locationId;
    }

    public ClientDto getClient() {
        return client;
    }

    public ManagerDto getManager() {
        return manager;
    }

    @Override
    public String toString() {
        return "ClientCreationDto(source=" + this.getSource() + ", pointId=" + this.getPointId() + ", registratorId=" + this.getRegistratorId() + ", locationId=" + this.getLocationId() + ", client=" + this.getClient() + ", manager=" + this.getManager() + ")";
    }
}
