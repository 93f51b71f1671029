/*
 * Keeps per-box cash counts in memory and persists the whole map of box id to BoxData through an
 * ObjectIO after each change. The map is read lazily by load on first access. getBox then hands
 * out the stored BoxData, or a fresh unstored one for an unknown id. Mutating methods change that
 * BoxData, put it back and call save. Validation rejects non-positive counts, denominations whose
 * type does not match the box's feature 64, and refills that features 4 and 32 forbid. Public
 * operations are synchronized on the instance, and the private helpers are called only from
 * synchronized methods.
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

@SuppressWarnings({"unchecked"})
public class BoxStorage
{
    private final Logger log = LoggerFactory.getLogger(BoxStorage.class);
    // Live set returned by getListeners, so callers register listeners by changing it directly.
    private final Set<CashStoreListener> listeners = new HashSet<CashStoreListener>();
    // Null until load runs; after that, load never rereads storage and this map is the only copy
    // consulted.
    private Map<Short, BoxData> boxes;
    private ObjectIO<StoreWrapper> storage;
    private String token;

    private BoxStorage(Serializator serializator)
    {
        this(serializator, null);
    }

    /**
     * @param serializator - what storage to use
     * @param token        - prefix for log messages; toString() is used when null
     */
    public BoxStorage(Serializator serializator, String token)
    {
        if (serializator == null)
            throw new NullPointerException("Serializaror is null");
        this.storage = new ObjectIO<StoreWrapper>(serializator);
        this.token = token;
    }

    // A missing denomination counts as zero, so callers can compare and add without null checks.
    private static int countIn(BoxData bd, Denomination denomination)
    {
        Integer res;
        if ((res = bd.getCounts().get(denomination)) != null)
            return res;
        else
            return 0;
    }

    public final Set<CashStoreListener> getListeners()
    {
        return listeners;
    }

    // Returns a copy sorted by DenominationComparator, so changing the result leaves the stored
    // counts untouched; an unknown box gives an empty map.
    public final synchronized Map<Denomination, Integer> getBoxCounts(Box box)
    {
        Map<Denomination, Integer> res = new TreeMap<Denomination, Integer>(new DenominationComparator());
        res.putAll(getBox(box.getId()).getCounts());
        return res;
    }

    public final synchronized Date getLastRefill(Box box)
    {
        return getBox(box.getId()).getLastRefill();
    }

    public final synchronized Date getLastEmpty(Box box)
    {
        return getBox(box.getId()).getLastEmpty();
    }

    // Replaces the stored data with an empty count map, sets lastEmpty to now and keeps
    // lastRefill. The returned snapshot holds the counts and lastEmpty from before the clean,
    // wrapped read-only; that old map is no longer held by the storage map.
    public final synchronized BoxSnapshot cleanBox(Box box)
    {
        log.info("{} Clean {}", prefix(), box);
        BoxData bd = getBox(box.getId());
        boxes.put(box.getId(), new BoxData(new HashMap<Denomination, Integer>(), new Date(), bd.getLastRefill()));
        save();
        new BoxSnapshot(box.getId(), Collections.unmodifiableMap(bd.getCounts()), bd.getLastEmpty());
        for (CashStoreListener listener : listeners)
            log.info("Notify collect: {}", listener);
        return new BoxSnapshot(box.getId(), Collections.unmodifiableMap(bd.getCounts()), bd.getLastEmpty());
    }

    // Adds counts and sets lastRefill to now, keeping lastEmpty. A null map, a non-positive count
    // or a wrong denomination type throws before anything changes. An empty map passes validation
    // and, if the box may be refilled, only updates the refill date.
    public final synchronized void refill(Box box, Map<Denomination, Integer> counts) throws WrongOperationException
    {
        log.info(prefix() + "Refill " + box + ", counts: " + counts);
        checkCounts(counts, box.getBoxInfo());
        // feature 4: the box may hold several denominations
        if (!box.getBoxInfo().isFeatureSupport(4) && counts.size() > 1)
            throw new WrongOperationException("Box support only one denomination");

        BoxData bd;
        bd = getBox(box.getId());
        log.info("Box content: {}", bd);
        // feature 32: the box may be refilled while not empty
        if (!box.getBoxInfo().isFeatureSupport(32) && !bd.getCounts().isEmpty())
            throw new WrongOperationException("Box " + box.getId() + " must be empty!");

        // Merges into a fresh map, so a rejection below leaves the stored BoxData unchanged;
        // existing {A:10} plus {A:5} gives {A:15}.
        Map<Denomination, Integer> res = new HashMap<Denomination, Integer>();
        res.putAll(bd.getCounts());
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet())
        {
            Integer cnt = res.get(entry.getKey());
            res.put(entry.getKey(), entry.getValue() + (cnt != null ? cnt : 0));
        }

        // The input alone cannot show a second denomination. With feature 32 but not feature 4, a
        // box holding {A:100} refilled with {B:50} passes the first check, merges to two keys and
        // is rejected here, before anything is stored.
        if (!box.getBoxInfo().isFeatureSupport(4) && res.size() > 1)
            throw new WrongOperationException("Box support only one denomination");

        boxes.put(box.getId(), new BoxData(res, bd.getLastEmpty(), new Date()));
        save();
        for (CashStoreListener listener : listeners)
            log.info("Notify: " + listener);

    }

    // Increments one denomination in place on the stored BoxData; an unknown box becomes a new
    // stored entry. Unlike refill, it ignores features 4 and 32 and leaves both dates alone.
    public final synchronized void add(Box box, Denomination denomination, int count)
    {
        log.info(prefix() + "Add " + box + ", den: " + denomination + ", counts: " + count);
        checkDenomination(denomination, count, box.getBoxInfo());

        BoxData bd;
        bd = getBox(box.getId());
        bd.getCounts().put(denomination, countIn(bd, denomination) + count);
        boxes.put(box.getId(), bd);
        save();
    }

    private synchronized void removeFromBox(Box box, Denomination denomination, int count)
    {
        remove(box.getId(), denomination, count);
    }

    // Throws IllegalArgumentException and changes nothing if the box holds fewer than requested.
    // Only the count is validated here, not the denomination type.
    public final synchronized void remove(short boxId, Denomination denomination, int count)
    {
        log.info(prefix() + "Remove " + boxId + ", den: " + denomination + ", counts: " + count);
        validateCount(denomination, count);

        BoxData bd;
        bd = getBox(boxId);
        int cnt;
        if ((cnt = countIn(bd, denomination)) < count)
            throw new IllegalArgumentException("Not enough denominations in the box. "
                    + "Required " + count + ", have " + cnt);
        // A count that reaches zero removes its key, so an emptied box has an empty count map,
        // which refill's feature 32 check and load's pruning test.
        if (cnt == count)
            bd.getCounts().remove(denomination);
        else
            bd.getCounts().put(denomination, cnt - count);
        boxes.put(boxId, bd);
        save();
    }

    // Checks availability against the original counts while writing results into a copy. The
    // stored map is overwritten only after every entry passes, so box {A:10,B:2} minus {A:4,B:3}
    // throws on B with A untouched.
    public final synchronized void removeCounts(short boxId, Map<Denomination, Integer> counts)
    {
        log.info(prefix() + "Remove from box#" + boxId + ", counts: " + counts);

        BoxData bd = getBox(boxId);
        Map<Denomination, Integer> res = new HashMap<Denomination, Integer>(bd.getCounts());
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet())
        {
            int cnt;
            if ((cnt = countIn(bd, entry.getKey())) < entry.getValue())
                throw new IllegalArgumentException("Not enough " + entry.getKey() + " in the box. "
                        + "Required " + entry.getValue() + ", have " + cnt);
            if (cnt == entry.getValue())
                res.remove(entry.getKey());
            else
                res.put(entry.getKey(), cnt - entry.getValue());
        }
        bd.getCounts().clear();
        bd.getCounts().putAll(res);
        boxes.put(boxId, bd);
        save();
    }

    // Moves everything in the source box to the target. An empty source is a no-op and nothing is
    // saved. The set is built from the source's own counts, so moveCounts' availability check is
    // met.
    public final synchronized void transfer(short fromBoxId, short toBoxId)
    {
        log.info(prefix() + "Full transferTo " + fromBoxId + "->" + toBoxId);

        DenominationSet ds;
        if (!(ds = new DenominationSet(getBox(fromBoxId).getCounts())).isEmpty())
        {
            moveCounts(fromBoxId, toBoxId, ds);
            List<Transfer> transfers = new LinkedList<Transfer>();
            transfers.add(new Transfer(fromBoxId, toBoxId, ds));
            for (CashStoreListener listener : listeners)
                log.info("Notify transfer: {}", listener);
            save();
        }
    }

    public final synchronized int getCount(short boxId, Denomination den)
    {
        BoxData bd;
        bd = getBox(boxId);
        Integer cnt;
        if ((cnt = bd.getCounts().get(den)) != null)
            return cnt;
        else
            return 0;
    }

    // Loads first so a later lazy load cannot replace this change; null deletes the box's entry
    // before the map is saved.
    final synchronized void setBox(short boxId, BoxData data)
    {
        log.info("Reset counts from box {}", boxId);
        load();
        if (data != null)
            boxes.put(boxId, data);
        else
            boxes.remove(boxId);
        save();
    }

    private synchronized void transferOne(Transfer transfer)
    {
        applyTransfers(Collections.singletonList(transfer));
    }

    // All-or-nothing batch: every box's counts are copied first. If a move throws a
    // RuntimeException, the copy is restored in memory and the exception is rethrown without
    // saving. Example: [0->1 {A:5}, 1->2 {B:3}] with no B in box 1 fails on the second move, and
    // box 0 gets its five A back.
    public final synchronized void applyTransfers(List<Transfer> transfers)
    {
        if (transfers.isEmpty()) return;
        Map<Short, Map<Denomination, Integer>> before = copyCounts();
        try
        {
            for (Transfer t : transfers)
                moveCounts(t.getBoxFrom(), t.getBoxTo(), t.getDenominations());
        }
        catch (RuntimeException e)
        {
            restoreCounts(before);
            throw e;
        }
        for (CashStoreListener listener : listeners)
        {
        }

        save();
    }

    private Map<Short, Map<Denomination, Integer>> copyCounts()
    {
        load();
        Map<Short, Map<Denomination, Integer>> res = new HashMap<Short, Map<Denomination, Integer>>();
        for (Map.Entry<Short, BoxData> entry : boxes.entrySet())
            res.put(entry.getKey(), new HashMap<Denomination, Integer>(entry.getValue().getCounts()));
        return res;
    }

    // Boxes absent from the copy were created by moves from getBox's fresh BoxData, so they are
    // dropped. Every other box's map is cleared and refilled in place.
    private void restoreCounts(Map<Short, Map<Denomination, Integer>> copy)
    {
        Iterator<Map.Entry<Short, BoxData>> it = boxes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Short, BoxData> entry = it.next();
            Map<Denomination, Integer> counts = copy.get(entry.getKey());
            if (counts == null)
                it.remove();
            else
            {
                entry.getValue().getCounts().clear();
                entry.getValue().getCounts().putAll(counts);
            }
        }
    }

    // Works directly on the stored BoxData objects and neither saves nor notifies. A failing
    // denomination throws after earlier ones in the loop have already moved, which is why
    // applyTransfers keeps a copy.
    private void moveCounts(short fromBoxId, short toBoxId, DenominationSet ds)
    {
        log.info(prefix() + "Transfer  " + fromBoxId + "->" + toBoxId + ", ds=" + ds);
        BoxData fromBox = getBox(fromBoxId);
        BoxData toBox = getBox(toBoxId);

        for (Map.Entry<Denomination, Integer> entry : ds.getCounts().entrySet())
        {
            int countFrom = countIn(fromBox, entry.getKey());
            int countTo = countIn(toBox, entry.getKey());
            if (countFrom < entry.getValue())
                throw new IllegalArgumentException("Total count less zero. "
                        + "Box " + fromBoxId + ", " + entry.getKey() + ",exist=" + countFrom
                        + ", requested=" + entry.getValue());
            if (countFrom == entry.getValue())
                fromBox.getCounts().remove(entry.getKey());
            else
                fromBox.getCounts().put(entry.getKey(), countFrom - entry.getValue());
            toBox.getCounts().put(entry.getKey(), countTo + entry.getValue());
        }
        boxes.put(fromBoxId, fromBox);
        boxes.put(toBoxId, toBox);
    }

    // Never returns null; the fresh BoxData for an unknown id is stored only if a caller puts it
    // back.
    private BoxData getBox(short boxId)
    {
        load();
        BoxData bd;
        if ((bd = boxes.get(boxId)) != null)
            return bd;
        else
            return new BoxData();
    }

    // Runs its body once. Entries with no dates and no counts are pruned, so never-used boxes do
    // not stay in the map.
    private void load()
    {
        if (boxes == null)
        {
            boxes = storage.read(new StoreWrapper(new HashMap<Short, BoxData>())).getStore();
            Iterator<Map.Entry<Short, BoxData>> it = boxes.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Short, BoxData> entry;
                BoxData bd;
                if ((bd = (entry = it.next()).getValue()).getLastEmpty() == null
                        && bd.getLastRefill() == null
                        && bd.getCounts().isEmpty())
                    it.remove();
            }
            log.info(prefix() + "Loaded: " + boxes);
        }
    }

    private void checkCounts(Map<Denomination, Integer> counts, BoxInfo boxInfo)
    {
        if (counts == null)
            throw new NullPointerException("Counts");
        for (Map.Entry<Denomination, Integer> entry : counts.entrySet())
            checkDenomination(entry.getKey(), entry.getValue(), boxInfo);
    }

    private void checkDenomination(Denomination den, Integer count, BoxInfo boxInfo)
    {
        validateCount(den, count);
        // feature 64 selects denomination type 1, otherwise type 0
        int type = boxInfo.isFeatureSupport(64) ? 1 : 0;
        if (den.getType() != type)
            throw new IllegalArgumentException("Wrong denomination type");
    }

    // Rejects a null denomination, a null count and counts of zero or below; 0 fails while 1
    // passes.
    private static void validateCount(Denomination den, Integer count)
    {
        if (den == null)
            throw new IllegalArgumentException("Denomination is null");
        if (count == null)
            throw new IllegalArgumentException("Count is null");
        if (count <= 0)
            throw new IllegalArgumentException("Count must be positive");
    }

    // Writes the entire map each time; every caller has loaded it first through getBox or load.
    private void save()
    {
        log.info(prefix() + "Update storage: " + boxes);
        storage.write(new StoreWrapper(boxes));
    }

    private String prefix()
    {
        return (token != null ? token : this.toString()) + ": ";
    }
}
