/*
 * Names a fixed array of boxes that share one BoxStorage, and exposes them as a CashStore. Totals,
 * whether overall or for one currency, add up only boxes whose physical box is present and reports
 * itself operable. Listener calls pass straight through to the storage's listener collection, so
 * every object using that storage sees the same listeners.
 */
package ru.torteza.storage.cash;

import java.util.Arrays;
import java.util.Iterator;

import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Набор хранилищ
 */
public final class BoxGroup
        implements CashStore {

    /** Имя набора */
    private final String title;
    /** Хранилища */
    private final Box[] boxes;
    private final BoxStorage storage;

    /**
     * Конструктор
     *
     * @param title      Название
     * @param boxes      Содержимое
     * @param storage    Хранилище кассет
     */
    public BoxGroup(String title, Box[] boxes, BoxStorage storage) {
        if (title == null) {
            throw new NullPointerException("Title is null");
        }
        // A null array fails here with NullPointerException from reading the length. An empty
        // array is rejected so that every group has at least one box.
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
    public final String getName() {
        return title;
    }

    @Override
    public final Box[] getBoxes() {
        // This returns the internal array itself, so writing into it changes the group's contents.
        return boxes;
    }

    @Override
    public final DenominationSet getTotal() {
        DenominationSet res = new DenominationSet();
        for (Box box : this.boxes) {
            // A box with no physical box, or one that is not operable, is skipped, so its counts
            // are left out of the total.
            if (box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                res.add(box.getCounts());
            }
        }
        return res;
    }

    @Override
    public final DenominationSet getCountsFor(String currency) {
        DenominationSet res = new DenominationSet();
        for (Box box : this.boxes) {
            if (box.getPhysicalBox() != null && box.getPhysicalBox().isOperable()) {
                // Each operable box adds only the part of its contents in the given currency.
                res.add(box.getCountsEx().getSubSet(currency));
            }
        }
        return res;
    }

    @Override
    public final void addListener(CashStoreListener l) {
        checkListener(l);
        storage.getListeners().add(l);
    }

    @Override
    public final void removeListener(CashStoreListener l) {
        checkListener(l);
        storage.getListeners().remove(l);
    }

    public final BoxStorage getStorage() {
        return storage;
    }

    private static void checkListener(CashStoreListener l) {
        if (l == null) {
            throw new NullPointerException("StoreListener is null");
        }
    }

    @Override
    public final Iterator<Box> iterator() {
        // This iterates over a list view of the array, so remove throws
        // UnsupportedOperationException.
        return Arrays.asList(boxes).iterator();
    }
}
