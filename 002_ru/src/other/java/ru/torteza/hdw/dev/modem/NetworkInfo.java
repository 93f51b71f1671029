/*
 * Immutable holder for network details given to the constructor: lac and cid as text, mncmcc and
 * signal as ints, a name, and a balance. No argument is checked.
 */
package ru.torteza.hdw.dev.modem;

public class NetworkInfo {
    private final String lac;
    private final String cid;
    private final int mncmcc;
    private final String name;
    private final int signal;
    /**
     * Boxed, so it can be null, which toString prints as null.
     */
    private final Integer balance;

    public NetworkInfo(String lac, String cid, int mncmcc, String name, int signal, Integer balance) {
        this.lac = lac;
        this.cid = cid;
        this.mncmcc = mncmcc;
        this.name = name;
        this.signal = signal;
        this.balance = balance;
    }

    public String getLac() {
        return lac;
    }

    public String getCid() {
        return cid;
    }

    public int getMncmcc() {
        return mncmcc;
    }

    public String getName() {
        return name;
    }

    public int getSignal() {
        return signal;
    }

    public Integer getBalance() {
        return balance;
    }

    @Override
    public String toString() {
        return "NetworkInfo{" +
                "lac='" + lac + '\'' +
                ", cid='" + cid + '\'' +
                ", mncmcc=" + mncmcc +
                ", name='" + name + '\'' +
                ", signal=" + signal +
                ", balance=" + balance +
                '}';
    }
}
