/*
 * Holds a LuggageExtensionPaidDto as a storage item tagged lex and, when executed, forwards it
 * through the luggage service together with the item's id and creation time.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.point.postamat.luggage.LuggageExtensionPaidDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "lex")
public class LuggageExtensionPaidStorageOperationItem extends StorageItem<LuggageExtensionPaidDto> {
    public LuggageExtensionPaidStorageOperationItem(int id, LuggageExtensionPaidDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // The fixed value 16 goes into every request from this class; the service's response is
        // returned as is and its exceptions are not caught here.
        return serviceClient.getLuggageService().sendLuggageExtensionPaidStorage(
                new ServiceRequest<>(this.id, 16, this.created, this.data)
        );
    }

    @Override
    public String toString() {
        return "LuggageExtensionPaidStorageOperationItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
