/*
 * Keeps a static, process-wide registry of cash stores in a two-level sorted map (device class to
 * device number to Store) and resolves a BoxId to a Box by walking those levels. Registration and
 * every lookup synchronize on the class. Device numbers run from 0 to 4, and 0 is the default
 * number used by the short registerStore overload and by the default-store lookups.
 */
package ru.torteza.storage.cash;

import java.util.Map;
import java.util.TreeMap;

/**
 * Реестр хранилищ кассы по классу устройства и номеру устройства.
 * Поддерживается до 5 устройств одного класса; номер устройства по умолчанию - DEFAULT_NUM.
 */
public final class StoreManager {
    public static final short DEFAULT_NUM = 0;
    private static final Map<Short, Map<Short, Store>> stores = new TreeMap<>();

    public static void registerStore(short deviceClass, Store store){
        registerStore(deviceClass, DEFAULT_NUM, store);
    }

    /**
     * Registering the same class and number again replaces the earlier store; the inner map for a
     * class is created on its first registration.
     */
    public static synchronized void registerStore(short deviceClass, short deviceNo, Store store){
        if (store == null) throw new NullPointerException("Store is null");
        if (deviceNo < 0 || deviceNo > 4)
            throw new IllegalArgumentException("Supported only 5 devices of the same type");
        Map<Short, Store> ns = stores.get(deviceClass);
        if (ns == null){
            ns = new TreeMap<Short, Store>();
            stores.put(deviceClass, ns);
        }
        ns.put(deviceNo, store);
    }

    public static synchronized Store getDefaultStore(short deviceClass){
        Map<Short, Store> ns = stores.get(deviceClass);
        return ns != null ? ns.get(DEFAULT_NUM) : null;
    }

    public static synchronized Box getBox(BoxId boxId) throws BoxNotFoundException {
        Map<Short, Store> sts = stores.get(boxId.getDeviceClass());
        if (sts == null || sts.isEmpty())throw
            new BoxNotFoundException("Cash store is not found for device class " + boxId.getDeviceClass());
        Store st = sts.get(boxId.getDeviceNumber());
        if (st == null) throw
            new BoxNotFoundException("Cash store is not found for device number " + boxId.getDeviceNumber());
        // Box numbers index the store's box array: with 3 boxes, number 2 returns boxes[2] and
        // number 3 fails here because 3 <= 3.
        if (st.getBoxes().length <= boxId.getBoxNumber())
            throw new BoxNotFoundException("Cash store is not found for box number " + boxId.getBoxNumber());
        return st.getBoxes()[boxId.getBoxNumber()];
    }

    public static synchronized Map<Short, Store> getDefaultStores(){
        // Builds a fresh sorted map, so callers may change it without touching the registry;
        // classes with no store under number 0 are left out.
        Map<Short, Store> result = new TreeMap<Short, Store>();
        for (Map.Entry<Short, Map<Short, Store>> entry : stores.entrySet()){
            if (entry.getValue() != null && entry.getValue().get(DEFAULT_NUM) != null){
                result.put(entry.getKey(), entry.getValue().get(DEFAULT_NUM));
            }
        }
        return result;
    }

    public static synchronized boolean isEmpty(){
        // Nothing removes entries, so this stays false once any store has been registered.
        return stores.isEmpty();
    }
}
