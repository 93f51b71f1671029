package pro.obvarel.storage.operations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.annotation.OperationCode;
import pro.obvarel.storage.StorageItem;
import pro.obvarel.storage.StorageResult;

/**
 * The offline store of messages for the server: one file per item in the storage directory, named
 * "id.code.format" (the code is the item kind's @OperationCode), so that items survive a restart
 * and leave in the order they came. Ids grow from the largest one found.
 */
public abstract class AbstractStorage {

    private static final Logger log = LoggerFactory.getLogger(AbstractStorage.class);

    private static final Map<String, Class<? extends StorageItem>> KINDS = new HashMap<>();

    static {
        for (Class<? extends StorageItem> kind : List.of(PingRequestItem.class, NetworkInterfacesItem.class,
                LoyaltyOperationItem.class, LuggagePaidStorageOperationItem.class,
                LuggageExtensionPaidStorageOperationItem.class, LuggagePaidOperationActionItem.class,
                PcoOperationItem.class, PointDeviceDocumentItem.class, EventItem.class)) {
            KINDS.put(codeOf(kind), kind);
        }
    }

    protected final File storagePath;
    private final TreeMap<Integer, StorageItem<?>> items = new TreeMap<>();
    private int lastId;

    protected AbstractStorage(File storagePath) {
        if (storagePath == null) throw new IllegalArgumentException("Storage path is null");
        this.storagePath = storagePath;
    }

    static String codeOf(Class<?> kind) {
        OperationCode code = kind.getAnnotation(OperationCode.class);
        if (code == null) throw new IllegalArgumentException("No @OperationCode on " + kind.getName());
        return code.value();
    }

    /**
     * Reads the items left from the last run; a file that can't be read is kept aside as ".bad".
     */
    protected synchronized void init() {
        if (!storagePath.isDirectory() && !storagePath.mkdirs()) {
            throw new IllegalStateException("Can't create storage directory " + storagePath.getAbsolutePath());
        }
        File[] files = storagePath.listFiles((dir, name) -> name.endsWith("." + getFormat()));
        if (files == null) return;
        for (File file : files) {
            String[] parts = file.getName().split("\\.");
            try {
                Class<? extends StorageItem> kind = parts.length == 3 ? KINDS.get(parts[1]) : null;
                if (kind == null) throw new IOException("Unknown item kind");
                StorageItem<?> item = load(file, kind);
                items.put(item.getId(), item);
                lastId = Math.max(lastId, item.getId());
            } catch (IOException | RuntimeException e) {
                log.error("Can't read stored item {}", file, e);
                file.renameTo(new File(file.getPath() + ".bad"));
            }
        }
        log.info("Storage {}: {} items", storagePath, items.size());
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    public synchronized StorageResult store(StorageItem<?> item) {
        save(item, fileOf(item));
        items.put(item.getId(), item);
        notifyAll();
        return new StorageResult(List.of(item));
    }

    /**
     * Waits until the store holds an item, then hands out up to count of the oldest items; they stay
     * stored until removed.
     */
    public synchronized StorageResult take(int count) throws InterruptedException {
        while (items.isEmpty()) wait();
        List<StorageItem<?>> result = new ArrayList<>();
        for (StorageItem<?> item : items.values()) {
            if (result.size() == count) break;
            result.add(item);
        }
        return new StorageResult(result);
    }

    /**
     * Drops a sent item.
     */
    public synchronized void remove(StorageItem<?> item) {
        items.remove(item.getId());
        File file = fileOf(item).getFile();
        if (file.exists() && !file.delete()) log.error("Can't delete {}", file);
    }

    public synchronized int size() {
        return items.size();
    }

    private StorageFile fileOf(StorageItem<?> item) {
        return new StorageFile(new File(storagePath, item.getId() + "." + codeOf(item.getClass()) + "." + getFormat()));
    }

    protected abstract StorageResult save(StorageItem storageItem, StorageFile storageFile);

    protected abstract <T extends StorageItem> StorageItem load(File storageFile, Class<T> itemClass) throws IOException;

    protected abstract String getFormat();
}
