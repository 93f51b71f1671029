package ru.torteza.application.collection;

/**
 * What started a money collection: the cash box being taken out of the device, or a collector
 * through the service menu.
 */
public enum MoneyCollectionInitiator {
    CashInHardware,
    CashInPerson
}
