/*
 * Keeps an ordered list of candidate addresses, each with an error counter, and picks one to
 * connect to. Callers register addresses with addAddress, report each connection result through
 * updateState, and ask getAddress for the next target. Addresses with fewer than five errors win
 * in list order. When every address has five or more errors, the one whose state changed longest
 * ago wins. Each pick of a ServerAddress is also passed to ReferenceManager as the active IP.
 */
package ru.torteza.srv.connector.selector;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ServerAddress;

/**
 * Класс, который возвращает адрес для подключения с учетом количества
 * отказов/подключений по этому адресу.
 * 
 * 1) Если есть адреса, с которыми ошибок не было (errorCount < 5), то возвращаем первый
 * из них.
 * 
 * 2) Если подключиться можно только через адреса, с которыми уже много ошибок (errorCount >= 5),
 * то возвращаем адрес, состояние которого обновлялось раньше всех.
 * 
 */

public class AddressSelector <V>  {

    /**
     * Insertion order sets priority because getAddress scans from the head; duplicates are
     * accepted, but lookups by equals only reach the first match.
     */
    private List<AddressState<V>> addrs = new LinkedList<AddressState<V>>();


    /**
     * A null address is ignored; each accepted one starts with zero errors and its creation time
     * as date.
     */
    public synchronized void addAddress(V address) {
        if (address == null) {
            return;
        }
        addrs.add(new AddressState(address));
    }


    /**
     * An unknown or null address is ignored; an error increments the count, a success resets it,
     * and both refresh the timestamp.
     */
    public synchronized void updateState(V address, boolean networkError) {
        if (address == null) {
            return;
        }
        for (AddressState<V> st : addrs) {
            if (st.getAddress().equals(address)) {
                st.updateState(networkError);
                return;
            }                        
        }
    }


    /**
     * Example: A(5 errors, date 100), B(7 errors, date 50), C(2 errors) returns C; if C had 5
     * errors at date 80, B is returned.
     */
    public synchronized V getAddress() {
        if(addrs == null || addrs.isEmpty()) {
            return null;
        }

        AddressState<V> earliest = null;
        for (AddressState<V> as : addrs) {
            if (as.getErrCount() < 5) {
                V addr = as.getAddress();
                updateActiveAddress(addr);
                return addr;
            } else {
                if (earliest == null) {
                    earliest = as;
                } else {
                    if (as.getDate() < earliest.getDate()) {
                        earliest = as;
                    }
                }
            }
        }
        // Reached only when every entry had at least five errors, so the non-empty list guarantees
        // earliest was set.
        V earliestAddr = earliest.getAddress();
        updateActiveAddress(earliestAddr);
        return earliestAddr;
    }


    /**
     * Uses the same threshold of five as getAddress and returns a new list on each call.
     */
    public List<V> getErrorAddresses() {
        List<V> l = new LinkedList<V>();
        for (AddressState<V> as : addrs) {
            if (as.getErrCount() >= 5) {
                l.add(as.getAddress());
            }
        }
        return l;
    }


    public synchronized int getSize() {
        return addrs.size();
    }

    /**
     * Returns 0 for null, for unknown addresses and for addresses with no recent errors alike.
     */
    public synchronized int getErrorCount(V address) {
        if (address == null) {
            return 0;
        }
        for (AddressState<V> as : addrs) {
            if (as.getAddress().equals(address)) {
                return as.getErrCount();
            }
        }
        return 0;
    }

    /**
     * Other address types are skipped, and a ReferenceException is swallowed so the selection
     * still returns its address.
     */
    private void updateActiveAddress(V address) {
        try {
            if (address instanceof ServerAddress) {
                ReferenceManager.getInstance().setActiveAddress(((ServerAddress)address).getIp());
            }
        } catch (ReferenceException ex) {
        }
    }

}
