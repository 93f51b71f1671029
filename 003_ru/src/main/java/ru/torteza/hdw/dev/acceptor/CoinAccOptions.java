/*
 * Wraps the coin acceptor's sorter profile as one string, fixed at construction and shown by
 * toString.
 */
package ru.torteza.hdw.dev.acceptor;

/**
 * Класс-обёртка для опций монетоприёмника.
 *
 */
public final class CoinAccOptions {

    private final String sorterProfile;

    private CoinAccOptions(String sorterProfile) {
        this.sorterProfile = sorterProfile;
    }

    private String getSorterProfile() {
        return sorterProfile;
    }

    @Override
    public final String toString() {
        return "CoinAccOptions{" + "sorterProfile=" + sorterProfile + '}';
    }

}
