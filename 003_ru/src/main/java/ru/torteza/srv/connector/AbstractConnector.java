/*
 * Keeps four separate sets of observers: network-error flags, remote status codes, reference-data
 * versions and banner refreshes. Subclasses broadcast to each set through the matching protected
 * notify method. Registration goes through the public add methods, which reject null and keep each
 * observer once. Concrete connectors must also implement checkServerAddresses.
 */
package ru.torteza.srv.connector;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.reference.adv.Banner;
import ru.torteza.srv.api.adv.Resettable;
import ru.torteza.system.util.net.BooleanListener;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.system.util.net.LongListener;

public abstract class AbstractConnector implements ServerApi, ServerConnector2 {

    /**
     * A HashSet, so an observer equal to one already registered is stored once, and observers are
     * called in no defined order.
     */
    private Set<BooleanListener> netObservers = new HashSet<BooleanListener>();

    /**
     * Returns false for null or for an observer already present, and true only when the observer
     * is newly added.
     */
    public boolean addNetObserver(final BooleanListener observer) {
        if (observer == null) {
            return false;
        }
        return netObservers.add(observer);
    }

    /**
     * Calls every registered observer in turn; if one throws, the loop stops and the remaining
     * observers are not called.
     */
    protected void notifyStatus(final boolean netError) {
        for (BooleanListener observer : netObservers) {
            observer.update(netError);
        }
    }

    //------------------------------------------------------------------------------------

    private Set<IntListener> remoteStatusObservers = new HashSet<IntListener>();

    public boolean addRemoteStatusObserver(final IntListener observer) {
        if (observer == null) {
            return false;
        }

        return remoteStatusObservers.add(observer);
    }

    protected void notifyRemoteStatus(final int remoteStatus) {
        for (IntListener observer : remoteStatusObservers) {
            observer.update(remoteStatus);
        }
    }

    //------------------------------------------------------------------------------------

    private Set<LongListener> refVersionObservers = new HashSet<LongListener>();

    public boolean addRefVersionObserver(final LongListener observer) {
        if (observer == null) {
            return false;
        }

        return refVersionObservers.add(observer);
    }

    /**
     * Same pattern as notifyStatus, but delivers the value through accept instead of update.
     */
    protected void notifyRefVersion(final long version) {
        for (LongListener observer : refVersionObservers) {
            observer.accept(version);
        }
    }

    //------------------------------------------------------------------------------------

    private Set<Resettable> bannerObservers = new HashSet<Resettable>();

    public boolean addBannerObserver(final Resettable observer) {
        if (observer == null) {
            return false;
        }

        return bannerObservers.add(observer);
    }

    /**
     * Each registered observer has reset() called once per notification.
     */
    protected void notifyBanners(final Banner[] banners) {
        for (Resettable observer : bannerObservers) {
            observer.reset();
        }
    }

    //--------------------------------------------------------------


    /** Проверить состояние адресов с сервером. */
    public abstract void checkServerAddresses();

}
