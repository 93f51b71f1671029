/*
 * Queues a LuggagePaidDto as an item tagged lcr; execute hands it to the luggage service as a
 * ServiceRequest built from the item's own id, created time and data.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "lcr")
public class LuggagePaidStorageOperationItem extends StorageItem<LuggagePaidDto> {
    public LuggagePaidStorageOperationItem(int id, LuggagePaidDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // Passes the fixed value 15 as the request's second argument and returns whatever response
        // the service gives; failures surface as ObvarelServiceException.
        return serviceClient.getLuggageService().sendLuggagePaidStorage(
                new ServiceRequest<>(this.id, 15, this.created, this.data)
        );
    }

    @Override
    public String toString() {
        return "LuggagePaidStorageOperationItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
