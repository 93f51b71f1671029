/*
 * Groups a fixed, non-empty array of boxes under a title and reports what the operable ones can
 * pay out. Payout sets are built by summing each box's current counts, skipping boxes that have no
 * PhysicalBox or whose PhysicalBox reports it is not operable. Listener registration goes straight
 * to the InternalStorage's listener set, so a listener added through any store sharing that
 * storage receives events from all of its boxes.
 */
package ru.torteza.storage.cash;

import java.util.Arrays;
import java.util.Iterator;

import ru.torteza.hardware.currency.set.DenominationSet;

public class BaseStore implements Store {

    private final String title;
    /**
     * Kept as given, not copied; getBoxes hands out this same array, so a caller's changes to it
     * show up in the store.
     */
    private final Box[] boxes;
    private final InternalStorage storage;

    public BaseStore(String title, Box[] boxes, InternalStorage storage) {
        if (title == null) {
            throw new NullPointerException("Title is null");
        }
        if (boxes == null) {
            throw new NullPointerException("Boxes is null");
        }
        if (boxes.length == 0) {
            throw new IllegalArgumentException("Boxes is empty");
        }
        if (storage == null) {
            throw new NullPointerException("StoreData is null");
        }
        this.title = title;
        this.boxes = boxes;
        this.storage = storage;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Box[] getBoxes() {
        return boxes;
    }

    @Override
    public DenominationSet getPayoutSet() {
        DenominationSet res = new DenominationSet();
        for (Box box : getBoxes()) {
            // Only boxes with a PhysicalBox that reports operable contribute; a box built without
            // one is never counted.
            if (box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                res.add(box.getCounts());
            }
        }
        return res;
    }

    @Override
    public DenominationSet getPayoutSet(String currency) {
        DenominationSet res = new DenominationSet();
        for (Box box : getBoxes()) {
            if (box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                // Narrows each box's counts to the given currency before adding them.
                res.add(box.getCountsEx().getSubSet(currency));
            }
        }
        return res;
    }

    @Override
    public void addListener(StoreListener listener) {
        check(listener);
        // Adds to the storage's shared set, which holds an equal listener only once.
        storage.getListeners().add(listener);
    }

    @Override
    public void removeListener(StoreListener listener) {
        check(listener);
        storage.getListeners().remove(listener);
    }

    public InternalStorage getStorage() {
        return storage;
    }

    private void check(StoreListener listener) {
        if (listener == null) {
            throw new NullPointerException("StoreListener is null");
        }
    }

    @Override
    public Iterator<Box> iterator() {
        // Arrays.asList gives a fixed-size list, so remove on this iterator throws
        // UnsupportedOperationException.
        return Arrays.asList(boxes).iterator();
    }
}
