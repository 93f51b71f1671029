package ru.torteza.srv.connector.failover;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ServerAddress;

/**
 * Пул адресов.
 */
public class AddressPool<V> {

    /**
     * Order matters: next() prefers earlier entries. Duplicate addresses are allowed, but only the
     * first matching entry is updated or read.
     */
    private List<AddressState<V>> states = new LinkedList<AddressState<V>>();

    /**
     * Добавить новый адрес в пул.
     * @param address адрес.
     */
    public final synchronized void add(final V address) {
        if (address == null) {
            return;
        }

        states.add(new AddressState<V>(address));
    }

    /**
     * Зарегистрировать ошибку с сервера.
     * @param address адрес.
     * @param netError ошибка.
     */
    public final synchronized void report(final V address, final boolean netError) {
        if (address == null) {
            return;
        }

        // Reports for an address not in the pool are ignored.
        for (AddressState<V> s : states) {
            if (s.getAddress().equals(address)) {
                s.recordResult(netError);
                return;
            }
        }
    }

    /**
     * Only ServerAddress values change the active address. A ReferenceException does not stop
     * next() from returning the address.
     */
    private static void activateAddress(final Object address) {
        try {
            if (address instanceof ServerAddress) {
                final ServerAddress  a = (ServerAddress) address;
                ReferenceManager.getInstance().setActiveAddress(a.getIp());
            }
        } catch (ReferenceException e) {
        }
    }


    /**
     * Получить очередной адрес: первый с числом ошибок меньше 5,
     * иначе сбойный адрес с самым ранним временем последнего результата.
     *
     * @return адрес сервера.
     */
    public final synchronized V next() {
        if (states == null || states.isEmpty()) {
            return null;
        }

        // The loop runs only if states is non-empty. If every entry has at least 5 failures,
        // minimum ends up non-null.
        AddressState<V> minimum = null;
        for (AddressState<V> s : states) {
            // The first address with fewer than 5 consecutive errors wins, regardless of how
            // recently it failed.
            if (s.getFailCount() < 5) {
                final V res = s.getAddress();
                activateAddress(res);

                return res;
            }

            if (minimum == null) {
                minimum = s;
                continue;
            }
            // Strict comparison keeps the earlier entry on ties. For example, failed entries with
            // lastTime 200 and 100 yield the second.
            if (s.getLastTime() < minimum.getLastTime()) {
                minimum = s;
            }
        }

        final V res = minimum.getAddress();
        activateAddress(res);

        return res;
    }

    /**
     * Получить все сбойные адреса.
     *
     * @return адреса.
     */
    public final List<V> getFailedAddresses() {
        final List<V> res = new LinkedList<V>();

        for (AddressState<V> s : states) {
            if (s.getFailCount() >= 5) {
                res.add(s.getAddress());
            }
        }

        return res;
    }

    private synchronized int size() {
        return states.size();
    }

    /**
     * Получить количество ошибок для адреса.
     *
     * @param address обрабатываемый адрес.
     * @return количество ошибок.
     */
    public final synchronized int getFailCount(final V address) {
        // Null and unknown addresses give 0, the same result as a healthy address.
        if (address == null) {
            return 0;
        }

        for (AddressState<V> s : states) {
            if (s.getAddress().equals(address)) {
                return s.getFailCount();
            }
        }

        return 0;
    }
}
