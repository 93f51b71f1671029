/*
 * Holds a PcoOperationDto as a storage item tagged pco and sends it through the point service when
 * executed.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.pco.operation.PcoOperationDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "pco")
public class PcoOperationItem extends StorageItem<PcoOperationDto> {
    public PcoOperationItem(int id, PcoOperationDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // The request carries the item's id, creation time, data and the fixed value 26; this
        // class defines no toString of its own.
        return serviceClient.getPointService().sendPcoOperation(
                new ServiceRequest<>(id, 26, created, data)
        );
    }
}
