/*
 * Static registry of cash stores, keyed first by device class and then by device number in sorted
 * maps, with lookup of a single box by its BoxId. All access to the shared nested map goes through
 * synchronized static methods, so the class lock guards it. Class-level lookups use the default
 * device number held in a static field.
 */
package ru.torteza.storage.cash;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class StoreRegistry
{

    private static short defaultDeviceNo = 0;
    private static final Map<Short, Map<Short, CashStore>> stores = new TreeMap<Short, Map<Short, CashStore>>();

    private StoreRegistry()
    {
    }

    private static void register(short deviceClass, CashStore store)
    {
        registerDevice(deviceClass, defaultDeviceNo, store);
    }

    private static synchronized void registerDevice(short deviceClass, short deviceNo, CashStore store)
    {
        if (store == null)
            throw new NullPointerException("Store is null");
        Map<Short, CashStore> deviceStores;
        // The inner map for a device class is created on its first registration.
        if ((deviceStores = stores.get(deviceClass)) == null)
        {
            deviceStores = new TreeMap<Short, CashStore>();
            stores.put(deviceClass, deviceStores);
        }
        deviceStores.put(defaultDeviceNo, store);
    }

    private static synchronized CashStore getStore(short deviceClass)
    {
        Map<Short, CashStore> deviceStores;
        if ((deviceStores = stores.get(deviceClass)) != null)
            return deviceStores.get(defaultDeviceNo);
        else
            return null;
    }

    /**
     * Throws BoxNotFoundException in lookup order: no stores for the class, then no store for the
     * device number, then a box number not below the store's box count. Box 3 of a store with
     * three boxes throws.
     */
    private static synchronized Box getBox(BoxId boxId) throws BoxNotFoundException
    {
        Map<Short, CashStore> deviceStores;
        if ((deviceStores = stores.get(boxId.getDeviceClass())) == null || deviceStores.isEmpty())
            throw new BoxNotFoundException("Cash store is not found for device class " + boxId.getDeviceClass());
        CashStore store;
        if ((store = deviceStores.get(boxId.getDeviceNumber())) == null)
            throw new BoxNotFoundException("Cash store is not found for device number " + boxId.getDeviceNumber());
        if (store.getBoxes().length <= boxId.getBoxNumber())
            throw new BoxNotFoundException("Cash store is not found for box number " + boxId.getBoxNumber());
        return store.getBoxes()[boxId.getBoxNumber()];
    }

    /**
     * Builds a new sorted map of device class to default-number store, skipping classes without
     * one, so changing it leaves the registry untouched.
     */
    private static synchronized Map<Short, CashStore> getAllStores()
    {
        Map<Short, CashStore> result = new TreeMap<Short, CashStore>();
        for (Iterator i = stores.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Short, Map<Short, CashStore>> entry;
            if ((entry = (Map.Entry<Short, Map<Short, CashStore>>) i.next()).getValue() != null &&
                    entry.getValue().get(defaultDeviceNo) != null)
                result.put(entry.getKey(), entry.getValue().get(defaultDeviceNo));
        }
        return result;
    }

    private static synchronized boolean isEmpty()
    {
        return stores.isEmpty();
    }
}
