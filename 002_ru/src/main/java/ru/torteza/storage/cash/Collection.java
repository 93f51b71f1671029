/*
 * Holds what was taken out of one box when it was emptied: the box id, the counts by denomination
 * and the date of the previous emptying. InternalStorage.clear builds it and passes it to
 * listeners; the counts map is required, while the date may be null.
 */
package ru.torteza.storage.cash;

import java.util.Date;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

public class Collection {

    private short boxId;
    private final Map<Denomination, Integer> counts;
    private final Date lastEmpty;

    public Collection(short boxId, Map<Denomination, Integer> counts, Date lastEmpty) {
        if (counts == null) {
            throw new IllegalArgumentException("Counts must be specify");
        }
        this.boxId = boxId;
        this.counts = counts;
        this.lastEmpty = lastEmpty;
    }

    public short getBoxId() {
        return boxId;
    }

    public Map<Denomination, Integer> getCounts() {
        return counts;
    }

    public Date getLastEmpty() {
        return lastEmpty;
    }

    @Override
    public String toString() {
        return "Collection{" + "boxId=" + boxId + ", counts=" + counts + ", lastEmpty=" + lastEmpty + '}';
    }
}
