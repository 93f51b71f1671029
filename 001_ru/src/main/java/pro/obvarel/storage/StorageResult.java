package pro.obvarel.storage;

import java.util.Collections;
import java.util.List;

/**
 * The stored items a storage operation handed out, oldest first.
 */
public class StorageResult {

    private final List<StorageItem<?>> items;

    public StorageResult(List<StorageItem<?>> items) {
        // A null list becomes an empty one, so getItems and isEmpty never see null. The
        // unmodifiable view is not a copy, so later changes to the passed list show through.
        this.items = items == null ? Collections.emptyList() : Collections.unmodifiableList(items);
    }

    public List<StorageItem<?>> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public String toString() {
        // With no items this prints "StorageResult[]".
        return "StorageResult" + items;
    }
}
