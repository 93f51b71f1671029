/*
 * Immutable snapshot of the cell network: lac and cid as strings, mncmcc as an int, the operator
 * name, the signal level and a balance. The constructor fixes every value, and toString quotes the
 * string fields in its output.
 */
package ru.torteza.hdw.dev.modem;

public final class NetworkInfo {
    private final String lac;
    private final String cid;
    private final int mncmcc;
    private final String name;
    private final int signal;
    /**
     * Boxed so it may hold null; toString then prints balance=null instead of failing.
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

    private String getLac() {
        return lac;
    }

    private String getCid() {
        return cid;
    }

    private int getMncmcc() {
        return mncmcc;
    }

    private String getName() {
        return name;
    }

    private int getSignal() {
        return signal;
    }

    private Integer getBalance() {
        return balance;
    }

    @Override
    public final String toString() {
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
