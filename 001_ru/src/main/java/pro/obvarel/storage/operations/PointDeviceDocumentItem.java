/*
 * Wraps a PointDeviceDocumentDto as a storage item tagged pdd and forwards it through the point
 * service with the item's id and creation time.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.sale.PointDeviceDocumentDto;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "pdd")
public class PointDeviceDocumentItem extends StorageItem<PointDeviceDocumentDto> {
    public PointDeviceDocumentItem(int id, PointDeviceDocumentDto data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // Uses the fixed value 33 and, like PcoOperationItem, has no toString of its own.
        return serviceClient.getPointService().sendPointDeviceDocument(
                new ServiceRequest<>(id, 33, created, data)
        );
    }
}
