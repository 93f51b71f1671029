package pro.obvarel.storage.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.client.ServiceClient;
import pro.obvarel.client.exception.ObvarelServiceException;
import pro.obvarel.storage.StorageItem;

/**
 * Delivers the stored items to the server, oldest first; an item leaves the store once the server
 * took it. When the server can't be reached, it tries again after the retry pause.
 */
public class StorageSender implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StorageSender.class);
    private static final int BATCH = 10;

    private final AbstractStorage storage;
    private final ServiceClient client;
    private final long retryPauseMs;

    public StorageSender(AbstractStorage storage, ServiceClient client, long retryPauseMs) {
        this.storage = storage;
        this.client = client;
        this.retryPauseMs = retryPauseMs;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (!sendBatch()) Thread.sleep(retryPauseMs);
            }
        } catch (InterruptedException e) {
            log.info("Sender stopped");
        }
    }

    /**
     * Sends the oldest items (waiting for one when the store is empty).
     *
     * @return false when the server did not take an item; it stays in the store
     */
    boolean sendBatch() throws InterruptedException {
        for (StorageItem<?> item : storage.take(BATCH).getItems()) {
            try {
                item.execute(client);
                storage.remove(item);
                log.info("Sent {}", item);
            } catch (ObvarelServiceException e) {
                log.warn("Not sent {}: {}", item, e.getMessage());
                return false;
            }
        }
        return true;
    }
}
