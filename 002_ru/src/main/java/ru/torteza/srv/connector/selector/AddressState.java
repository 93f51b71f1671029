/*
 * Mutable per-address record holding an error count and the millisecond time of creation or last
 * update, which AddressSelector reads to rank addresses.
 */
package ru.torteza.srv.connector.selector;

public class AddressState<V> {
    private V address;
    private int errCount;
    private long date;


    public AddressState(V address) {
        if (address == null) {
            throw new IllegalArgumentException("Нуждаюсь в Address");
        }
        this.address = address;
        this.errCount = 0;
        this.date = System.currentTimeMillis();
    }

    public V getAddress() {
        return address;
    }


    /**
     * A success clears the count, so it counts consecutive failures since the last success.
     */
    public void updateState(boolean networkError){
        if (networkError) {
            errCount++;
        } else {
            errCount = 0;
        }
        date = System.currentTimeMillis();
    }


    public long getDate() {
        return date;
    }

    public int getErrCount() {
        return errCount;
    }


}
