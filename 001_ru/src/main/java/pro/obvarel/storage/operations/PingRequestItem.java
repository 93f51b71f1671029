/*
 * Tagged png, this item stores only a fixed string as data and, when executed, calls the ping
 * service instead of sending that data.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "png")
public class PingRequestItem extends StorageItem<String> {
    /**
     * Takes no payload: every instance gets the same literal string as its data.
     */
    public PingRequestItem(int id) {
        super(id, "examplevendor");
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        try {
            serviceClient.getPingService().ping();
        } catch (ObvarelServiceException ex) {
            // a failed ping is ignored, the item is always reported as done
        }
        // The response is built locally from 0 and two OK strings, whether or not the ping
        // succeeded.
        return new ServiceResponse<>(0, "OK", "OK");
    }

    @Override
    public String toString() {
        return "PingRequestItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
