/*
 * Keeps the counts and last refill and empty dates of every box in a map keyed by box id, loads
 * that map lazily through ObjectIO on first use and writes the whole map back after each change.
 * Its synchronized methods validate input, update the in-memory BoxData, persist and notify the
 * registered StoreListener set. A box with no entry reads as a new empty BoxData, and the entry
 * appears only when a change puts it. A batch of transfers restores all counts if any step fails.
 */
package ru.torteza.storage.cash;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.storage.io.ObjectIO;
import ru.torteza.storage.io.Serializator;

public class InternalStorage {

    private final Logger log = LoggerFactory.getLogger(InternalStorage.class);

    /**
     * Returned directly by getListeners, so BaseStore adds and removes listeners in this very set.
     */
    private final Set<StoreListener> listeners = new HashSet<>();

    /**
     * Null until the first call that needs it; checkInit then fills it from ObjectIO.
     */
    private Map<Short, BoxData> store;
    private ObjectIO<StoreWrapper> objectIO;
    /**
     * Log prefix; when null, getToken uses this object's toString instead.
     */
    private String token;

    public InternalStorage(Serializator serializator) {
        this(serializator, null);
    }

    public InternalStorage(Serializator serializator, String token) {
        if (serializator == null) {
            throw new NullPointerException("Serializaror is null");
        }
        objectIO = new ObjectIO<>(serializator);
        this.token = token;
    }

    /**
     * Treats an absent denomination as 0, so a box with no entry for a denomination reads as
     * holding none.
     */
    private static int getCount(BoxData bd, Denomination d) {
        Integer res = bd.getCounts().get(d);
        return res != null ? res : 0;
    }

    public Set<StoreListener> getListeners() {
        return listeners;
    }

    public synchronized Map<Denomination, Integer> getCounts(Box box) {
        // Copies into a TreeMap ordered by DenominationComparator, giving callers a sorted
        // snapshot they can change without touching stored counts.
        Map<Denomination, Integer> res = new TreeMap<>(new DenominationComparator());
        res.putAll(getBoxData(box.getId()).getCounts());
        return res;
    }

    public synchronized Date getLastRefill(Box box) {
        return getBoxData(box.getId()).getLastRefill();
    }

    public synchronized Date getLastEmpty(Box box) {
        return getBoxData(box.getId()).getLastEmpty();
    }

    public synchronized Collection clear(Box box) {
        log.info("{} Clean {}", getToken(), box);
        BoxData bd = getBoxData(box.getId());
        // Replaces the record with an empty one dated now, keeping the last refill date; the old
        // BoxData stays in bd to describe what was removed.
        store.put(box.getId(), new BoxData(new HashMap<>(), new Date(), bd.getLastRefill()));
        updateStorage();
        // Listeners and the caller both get the pre-clear counts, wrapped read-only, and the
        // previous empty date.
        Collection coll = new Collection(box.getId(), Collections.unmodifiableMap(bd.getCounts()), bd.getLastEmpty());
        for (StoreListener sl : listeners) {
            log.info("Notify collect: {}", sl);
            sl.onCollect(coll);
        }
        return new Collection(box.getId(), Collections.unmodifiableMap(bd.getCounts()), bd.getLastEmpty());
    }

    public synchronized void refill(Box box, Map<Denomination, Integer> counts) throws WrongOperationException {
        log.info(getToken() + "Refill " + box + ", counts: " + counts);
        // Each entry needs a non-null denomination of the type matching feature 64 and a positive
        // count before anything changes.
        checkCounts(counts, box.getBoxInfo());
        // Without feature 4 a refill may name only one denomination.
        if (!box.getBoxInfo().isFeatureSupport(4)&& counts.size() > 1) {
            throw new WrongOperationException("Box support only one denomination");
        }
        BoxData bd = getBoxData(box.getId());
        log.info("Box content: {}", bd);
        // Without feature 32 the box must hold nothing before a refill.
        if (!box.getBoxInfo().isFeatureSupport(32)&& !bd.getCounts().isEmpty()) {
            throw new WrongOperationException("Box " + box.getId() + " must be empty!");
        }

        // Merges into a copy: with existing {A:5} and a refill of {A:3} the result is {A:8}.
        Map<Denomination, Integer> res = new HashMap<>();
        res.putAll(bd.getCounts());
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
            Integer cnt = res.get(entry.getKey());
            res.put(entry.getKey(), entry.getValue() + (cnt != null ? cnt : 0));
        }
        // Checked again after merging, because refilling one denomination into a box already
        // holding another, which feature 32 permits, gives two.
        if (!box.getBoxInfo().isFeatureSupport(4) && res.size() > 1) {
            throw new WrongOperationException("Box support only one denomination");
        }
        // Stores a new BoxData whose refill date is now, keeping the last empty date.
        store.put(box.getId(), new BoxData(res, bd.getLastEmpty(), new Date()));
        updateStorage();
        for (StoreListener sl : listeners) {
            log.info("Notify: " + sl);
            // Listeners get the refill amounts, not the merged totals.
            sl.onRefill(box, counts);
        }
    }

    public synchronized void add(Box box, Denomination denomination, int count) {
        log.info(getToken() + "Add " + box + ", den: " + denomination + ", counts: " + count);
        check(denomination, count, box.getBoxInfo());
        BoxData bd = getBoxData(box.getId());
        // Updates the counts map in place; store.put is needed when bd was a new BoxData for a box
        // with no entry yet.
        bd.getCounts().put(denomination, getCount(bd, denomination) + count);
        store.put(box.getId(), bd);
        updateStorage();
        for (StoreListener sl : listeners) {
            log.info("Notify: " + sl);
            sl.onChange(box.getId(), bd.getCounts());
        }
    }

    public synchronized void remove(Box box, Denomination denomination, int count) {
        remove(box.getId(), denomination, count);
    }

    public synchronized void remove(short boxId, Denomination denomination, int count) {
        log.info(getToken() + "Remove " + boxId + ", den: " + denomination + ", counts: " + count);
        // This overload checks only for a null denomination and a positive count, not the
        // denomination type.
        check(denomination, count);
        BoxData bd = getBoxData(boxId);
        int cnt = getCount(bd, denomination);
        // Example: with 5 in the box, removing 5 drops the key so no zero count is stored,
        // removing 2 leaves 3, and removing 6 throws.
        if (cnt < count) {
            throw new IllegalArgumentException("Not enough denominations in the box. Required " + count + ", have " + cnt);
        } else if (cnt == count) {
            bd.getCounts().remove(denomination);
        } else {
            bd.getCounts().put(denomination, cnt - count);
        }
        store.put(boxId, bd);
        updateStorage();
        for (StoreListener sl : listeners) {
            log.info("Notify: " + sl);
            sl.onChange(boxId, bd.getCounts());
        }
    }

    public synchronized void remove(short boxId, Map<Denomination, Integer> counts) {
        log.info(getToken() + "Remove from box#" + boxId + ", counts: " + counts);
        BoxData bd = getBoxData(boxId);
        // The first pass checks every entry, so a shortage throws before any count is changed.
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
            int cnt = getCount(bd, entry.getKey());
            if (cnt < entry.getValue()) {
                throw new IllegalArgumentException("Not enough " + entry.getKey() + " in the box. Required " + entry.getValue() + ", have " + cnt);
            }
        }
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
            int cnt = getCount(bd, entry.getKey());
            if (cnt == entry.getValue()) {
                bd.getCounts().remove(entry.getKey());
            } else {
                bd.getCounts().put(entry.getKey(), cnt - entry.getValue());
            }
        }
        store.put(boxId, bd);
        updateStorage();
        for (StoreListener sl : listeners) {
            log.info("Notify: " + sl);
            sl.onChange(boxId, bd.getCounts());
        }
    }

    public synchronized void fullTransfer(short fromBoxId, short toBoxId) {
        log.info(getToken() + "Full transferTo " + fromBoxId + "->" + toBoxId);
        // Snapshots the source counts as the amount to move; an empty source leads to no change,
        // no event and no write.
        DenominationSet ds = new DenominationSet(getBoxData(fromBoxId).getCounts());
        if (!ds.isEmpty()) {
            // The source loses every entry and each amount is added onto the target.
            _transfer(fromBoxId, toBoxId, ds);
            List<Transfer> transfers = new LinkedList<>();
            transfers.add(new Transfer(fromBoxId, toBoxId, ds));
            for (StoreListener sl : listeners) {
                log.info("Notify transfer: {}", sl);
                sl.onTransfers(transfers);
            }
            updateStorage();
        }
    }

    public synchronized int getCount(short boxId, Denomination den) {
        BoxData bd = getBoxData(boxId);
        Integer cnt = bd.getCounts().get(den);
        return cnt != null ? cnt : 0;
    }

    synchronized void reset(short boxId, BoxData data) {
        log.info("Reset counts from box {}", boxId);
        checkInit();
        // Null data removes the entry, so later reads see an empty BoxData with no dates.
        if (data != null) {
            store.put(boxId, data);
        } else {
            store.remove(boxId);
        }
        updateStorage();
    }

    public synchronized void transfer(Transfer transfer) {
        transfer(Collections.singletonList(transfer));
    }

    public synchronized void transfer(List<Transfer> transfers) {
        if (transfers.isEmpty()) {
            return;
        }
        checkInit();
        // The saved map shares BoxData objects with store, so their counts are copied separately
        // in order to restore them in place.
        Map<Short, BoxData> saved = new HashMap<>(store);
        Map<Short, Map<Denomination, Integer>> savedCounts = new HashMap<>();
        for (Map.Entry<Short, BoxData> e : saved.entrySet()) {
            savedCounts.put(e.getKey(), new HashMap<>(e.getValue().getCounts()));
        }
        try {
            // Applied in order, so a later transfer may use money moved in by an earlier one.
            for (Transfer t : transfers) {
                _transfer(t.getBoxFrom(), t.getBoxTo(), t.getDenominations());
            }
        } catch (RuntimeException e) {
            // On failure every saved BoxData gets its old counts back and the map is restored,
            // which also drops entries created during the failed batch; nothing is persisted and
            // no listener is told.
            for (Map.Entry<Short, BoxData> s : saved.entrySet()) {
                s.getValue().getCounts().clear();
                s.getValue().getCounts().putAll(savedCounts.get(s.getKey()));
            }
            store.clear();
            store.putAll(saved);
            throw e;
        }

        // Listeners get the whole batch once, after every transfer has succeeded.
        for (StoreListener sl : listeners) {
            sl.onTransfers(transfers);
        }
        updateStorage();
    }

    private void _transfer(short fromBoxId, short toBoxId, DenominationSet ds) {
        log.info(getToken() + "Transfer  " + fromBoxId + "->" + toBoxId + ", ds=" + ds);
        BoxData fromBox = getBoxData(fromBoxId);
        BoxData toBox = getBoxData(toBoxId);
        // Checks each denomination as it goes, so a failure can leave earlier denominations
        // already moved; this is why transfer snapshots and restores the counts.
        for (Map.Entry<Denomination, Integer> entry : ds.getCounts().entrySet()) {
            int countFrom = getCount(fromBox, entry.getKey());
            int countTo = getCount(toBox, entry.getKey());
            if (countFrom < entry.getValue()) {
                throw new IllegalArgumentException("Total count less zero. Box " + fromBoxId + ", "
                        + entry.getKey() + ",exist=" + countFrom + ", requested=" + entry.getValue());
            } else if (countFrom == entry.getValue()) {
                fromBox.getCounts().remove(entry.getKey());
            } else {
                fromBox.getCounts().put(entry.getKey(), countFrom - entry.getValue());
            }
            toBox.getCounts().put(entry.getKey(), countTo + entry.getValue());
        }
        // Needed when either box had no entry and getBoxData returned a new BoxData.
        store.put(fromBoxId, fromBox);
        store.put(toBoxId, toBox);
    }

    private BoxData getBoxData(short boxId) {
        checkInit();
        BoxData bd = store.get(boxId);
        // A missing box yields a fresh empty BoxData that is not yet in the map; callers that
        // change it must put it back.
        return bd != null ? bd : new BoxData();
    }

    private void checkInit() {
        if (store == null) {
            // Reads persisted data once, passing a wrapper around an empty map as the default
            // argument.
            store = objectIO.read(new StoreWrapper(new HashMap<Short, BoxData>())).getStore();
            Iterator<Map.Entry<Short, BoxData>> it = store.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Short, BoxData> e = it.next();
                BoxData bd = e.getValue();
                // Drops records with no counts and no dates, since they hold nothing a new BoxData
                // would not.
                if (bd.getLastEmpty() == null && bd.getLastRefill() == null && bd.getCounts().isEmpty()) {
                    it.remove();
                }
            }
            log.info(getToken() + "Loaded: " + store);
        }
    }

    private void checkCounts(Map<Denomination, Integer> counts, BoxInfo boxInfo) {
        if (counts == null) {
            throw new NullPointerException("Counts");
        }
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet()) {
            check(entry.getKey(), entry.getValue(), boxInfo);
        }
    }

    private void check(Denomination den, Integer count,BoxInfo boxInfo) {
        check(den, count);
        // Feature 64 selects denomination type 1, otherwise type 0; a denomination of the other
        // type is rejected.
        int type = boxInfo.isFeatureSupport(64)?1:0;
        if(den.getType()!=type){
            throw new IllegalArgumentException("Wrong denomination type");
        }
    }
    private void check(Denomination den, Integer count) {
        if (den == null) {
            throw new IllegalArgumentException("Denomination is null");
        }
        if (count == null) {
            throw new IllegalArgumentException("Count is null");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive");
        }
    }

    private void updateStorage() {
        log.info(getToken() + "Update storage: " + store);
        // Writes the whole map each time, not just the changed box.
        objectIO.write(new StoreWrapper(store));
    }

    private String getToken() {
        // Ends with ": " so that log messages can follow the prefix directly.
        return (token != null ? token : toString()) + ": ";
    }
}
