/*
 * Queues any point event that has no item class of its own. The event is kept as the data and its
 * simple class name as the kind, and execute sends both, wrapped in an Event, through the point
 * service. The @OperationCode "evt" is what AbstractStorage puts in the file name and looks up in
 * init to read the item back.
 */
package pro.obvarel.storage.operations;

import com.google.gson.annotations.SerializedName;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.storage.StorageItem;

/**
 * Stored event of the point that has no request kind of its own; it is sent through the point
 * service with code 0 and the event's kind (its class name).
 */
@OperationCode(value = "evt")
public class EventItem extends StorageItem<Object> {

    @SerializedName("kind")
    private final String kind;

    public EventItem(int id, Object data) {
        super(id, data);
        // super has already taken the data, so a null event fails only here. The id from nextId
        // has already been used by then.
        if (data == null) throw new IllegalArgumentException("Event is null");
        // getSimpleName drops the package, e.g. a BoardState gives "BoardState" and a UUID gives
        // "UUID".
        this.kind = data.getClass().getSimpleName();
    }

    public String getKind() {
        return kind;
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // The request carries the item's stored id and its creation time. A retry after a failure
        // therefore sends the same id and the time the event was made, not the time it was sent.
        return serviceClient.getPointService().sendEvent(new ServiceRequest<>(id, 0, created, new Event(kind, data)));
    }

    static class Event {
        @SerializedName("kind")
        private final String kind;
        @SerializedName("event")
        private final Object event;

        Event(String kind, Object event) {
            this.kind = kind;
            this.event = event;
        }
    }

    @Override
    public String toString() {
        return "EventItem{id=" + id + ", created=" + created + ", kind=" + kind + ", data=" + data + '}';
    }
}
