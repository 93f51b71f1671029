/*
 * Stores a LuggagePaidOperationDto as an item tagged lac and replays it through the luggage
 * service by wrapping the id, creation time and data in a ServiceRequest.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidOperationDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "lac")
public class LuggagePaidOperationActionItem extends StorageItem<LuggagePaidOperationDto> {
    public LuggagePaidOperationActionItem(int id, LuggagePaidOperationDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // The constant 17 differs from the 15 and 16 used by the two other luggage items; any
        // ObvarelServiceException from the call reaches the caller.
        return serviceClient.getLuggageService().sendLuggagePaidOperationAction(
                new ServiceRequest<>(this.id, 17, this.created, this.data)
        );
    }

    @Override
    public String toString() {
        return "LuggagePaidOperationActionItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
