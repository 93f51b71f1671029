/*
 * Wraps a LoyaltyOperationDto as a storage item tagged lor; execute sends it through the point
 * service as one request carrying the item's id, creation time and data.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model2.sale.loyalty.LoyaltyOperationDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "lor")
public class LoyaltyOperationItem extends StorageItem<LoyaltyOperationDto> {
    public LoyaltyOperationItem(int id, LoyaltyOperationDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // The request pairs this item's id and created time with the fixed value 37; any
        // ObvarelServiceException from the call reaches the caller.
        return serviceClient.getPointService().sendLoyaltyOperation(
                new ServiceRequest<>(this.id, 37, this.created, this.data)
        );
    }

    @Override
    public String toString() {
        return "LoyaltyOperationItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
