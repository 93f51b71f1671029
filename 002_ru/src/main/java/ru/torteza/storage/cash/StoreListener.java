/*
 * Receives InternalStorage events once the in-memory state has changed: transfers, emptying,
 * refills and per-box changes together with the box's new counts.
 */
package ru.torteza.storage.cash;

import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Слушатель событий хранилища.
 *
 */
public interface StoreListener {

    void onTransfers(List<Transfer> transfers);

    void onCollect(Collection collection);

    void onRefill(Box box, Map<Denomination, Integer> counts);

    void onChange(short boxId, Map<Denomination, Integer> counts);
}
