/*
 * Callbacks for collect, transfer and refill events of a cash store.
 */
package ru.torteza.storage.cash;

public interface CashStoreListener
{
    void onCollect();

    void onTransfer();

    void onRefill();
}
