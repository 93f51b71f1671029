/*
 * Carries a BoardEvent as a storage item tagged ni and sends it through the point service; the
 * class is package-private, so only code in this package can create it directly.
 */
package pro.obvarel.storage.operations;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceRequest;
import pro.obvarel.model.ServiceResponse;
import pro.obvarel.model.point.board.event.BoardEvent;
import pro.obvarel.storage.StorageItem;

@OperationCode(value = "ni")
class NetworkInterfacesItem extends StorageItem<BoardEvent> {
    public NetworkInterfacesItem(int id, BoardEvent data) {
        super(id, data);
    }

    @Override
    public ServiceResponse<Void> execute(ServiceClient serviceClient) throws ObvarelServiceException {
        // Builds the request with the fixed value 2; the service's response or exception goes
        // straight back to the caller.
        return serviceClient.getPointService().sendNetworkInterfaces(
                new ServiceRequest<>(id, 2, created, data)
        );
    }

    @Override
    public String toString() {
        return "NetworkInterfacesItem{" +
                "id=" + id +
                ", created=" + created +
                ", data=" + data +
                '}';
    }
}
