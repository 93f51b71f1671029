package pro.obvarel.storage;

import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.model.ServiceResponse;

/**
 * A message for the server kept in the offline store until it is sent: its id in the store, when
 * it was made (ms since the epoch) and its data. Each kind names itself with @OperationCode.
 */
public abstract class StorageItem<T> {

    protected final int id;
    protected final long created;
    protected final T data;

    protected StorageItem(int id, T data) {
        this.id = id;
        this.created = System.currentTimeMillis();
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public long getCreated() {
        return created;
    }

    public T getData() {
        return data;
    }

    /**
     * Sends the item to the server.
     */
    public abstract ServiceResponse<?> execute(ServiceClient serviceClient) throws ObvarelServiceException;
}
