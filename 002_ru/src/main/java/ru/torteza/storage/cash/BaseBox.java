/*
 * Wraps one cash box identified by a short id and hands every count, refill, removal, transfer and
 * date query to a shared InternalStorage, which keys its data by that id. The box itself holds
 * only fixed configuration: the BoxInfo whose feature flags decide whether refill and empty are
 * allowed, an optional PhysicalBox, and a DenominationProvider for the supported denominations.
 * Because the state lives in the storage, two BaseBox objects with the same id on the same storage
 * see the same counts.
 */
package ru.torteza.storage.cash;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hardware.currency.set.Keeper;

public class BaseBox implements Box {

    /**
     * Key under which the storage keeps this box's counts and dates; the constructor validates it
     * with Boxes.checkBoxId.
     */
    private final short boxId;
    private final BoxInfo boxInfo;
    private final InternalStorage storage;
    private final PhysicalBox physicalBox;
    /**
     * Source of the set returned by getSupportedDenominations; the shorter constructors supply an
     * EmptyDenominations.
     */
    private final DenominationProvider producer;

    public BaseBox(short boxId, BoxInfo boxInfo, InternalStorage storage) {
        // Leaves the physical box null, so BaseStore.getPayoutSet never counts this box.
        this(boxId, boxInfo, storage, null);
    }

    public BaseBox(short boxId, BoxInfo boxInfo, InternalStorage storage, PhysicalBox physicalBox) {
        this(boxId, boxInfo, storage, physicalBox, new EmptyDenominations());
    }

    /**
     * boxInfo, storage and producer must be non-null. physicalBox may be null. boxId must pass
     * Boxes.checkBoxId.
     */
    public BaseBox(short boxId, BoxInfo boxInfo, InternalStorage storage, PhysicalBox physicalBox, DenominationProvider producer) {
        if (boxInfo == null) {
            throw new NullPointerException("BoxInfo is null");
        }
        if (storage == null) {
            throw new NullPointerException("StoreCore is null");
        }
        if (producer == null) {
            throw new NullPointerException("Producer is null");
        }
        Boxes.checkBoxId(boxId);
        this.boxId = boxId;
        this.boxInfo = boxInfo;
        this.storage = storage;
        this.physicalBox = physicalBox;
        this.producer = producer;
    }

    @Override
    public short getId() {
        return boxId;
    }

    @Override
    public BoxInfo getBoxInfo() {
        return boxInfo;
    }

    @Override
    public Map<Denomination, Integer> getCounts() {
        // Returns the storage's sorted copy, so changing the map does not alter the stored counts.
        return storage.getCounts(this);
    }

    @Override
    public DenominationSet getCountsEx() {
        // Each call reads a fresh copy from storage, so the set reflects the counts at call time.
        return new DenominationSet(storage.getCounts(this));
    }

    @Override
    public Keeper getKeeper() {
        return new Keeper(storage.getCounts(this));
    }

    @Override
    public void add(Denomination denomination, int count) throws WrongOperationException {
        // Storage rejects a null denomination, a count of zero or less, or a denomination type
        // that does not match feature 64, by throwing IllegalArgumentException.
        storage.add(this, denomination, count);
    }

    @Override
    public void refill(Denomination den, int count) throws WrongOperationException {
        // Wraps the single pair in a map so the same feature check and storage rules apply as for
        // a multi-denomination refill.
        Map<Denomination, Integer> counts = new HashMap<>();
        counts.put(den, count);
        refill(counts);
    }

    @Override
    public void refill(Map<Denomination, Integer> counts) throws WrongOperationException {
        // Refill is allowed only when the box info reports feature 2; storage then applies its own
        // one-denomination and must-be-empty checks.
        if (!getBoxInfo().isFeatureSupport(2)) {
            throw new WrongOperationException("Operation is not supported");
        }
        storage.refill(this, counts);
    }

    @Override
    public void withdraw(Map<Denomination, Integer> counts) {
        // Removes by id; storage checks every requested count before changing any, so a shortage
        // leaves the box as it was.
        storage.remove(boxId, counts);
    }

    @Override
    public void transferTo(Box box) {
        // Moves the whole content of this box into the target box; nothing happens when this box
        // holds nothing.
        storage.fullTransfer(boxId, box.getId());
    }

    @Override
    public Date getLastRefill() {
        return storage.getLastRefill(this);
    }

    @Override
    public Collection empty() throws WrongOperationException {
        // Emptying needs feature 1; the returned Collection carries the counts and last-empty date
        // as they were before clearing.
        if (!getBoxInfo().isFeatureSupport(1)) {
            throw new WrongOperationException("Operation is not supported");
        }
        return storage.clear(this);
    }

    @Override
    public Date getLastEmpty() {
        return storage.getLastEmpty(this);
    }

    @Override
    public void reset(DenominationSet counts, Date lastEmpty, Date lastRefill) {
        // A null set removes the box's record from storage, so later reads see an empty box with
        // no dates.
        storage.reset(getId(), counts != null ? new BoxData(counts.getCounts(), lastEmpty, lastRefill) : null);
    }

    @Override
    public PhysicalBox getPhysicalBox() {
        return physicalBox;
    }

    @Override
    public boolean isEmpty() {
        Map<Denomination, Integer> content = storage.getCounts(this);
        if (content.isEmpty()) {
            return true;
        } else {
            // Zero entries do not count as content: a map holding one denomination with count 0
            // yields true, as an empty map does.
            for (Integer cnt : content.values()) {
                if (cnt > 0) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public Set<Denomination> getSupportedDenominations() {
        return producer.getDenominations();
    }

    @Override
    public String toString() {
        return "BaseBox{" + "boxId=" + boxId + ", boxInfo=" + boxInfo + '}';
    }
}
