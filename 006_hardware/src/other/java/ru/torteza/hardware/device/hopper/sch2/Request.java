/*
 * Holds one queued dispense job for the SCH2 driver: the hopper address to pay from, the number of
 * coins, the cash unit they count as, the listener to notify, and a flag. All fields are final, so
 * a request cannot change once it is queued.
 */
package ru.torteza.hardware.device.hopper.sch2;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.DispenseListener;

class Request {
    private final int hopperId;
    private final int count;
    private final CashUnit cashUnit;
    private final DispenseListener listener;
    /**
     * True for requests built by payout and false for those built by clear.
     */
    private final boolean sub;

    public Request(int hopperId, int count, CashUnit cashUnit,
                   DispenseListener listener, boolean sub) {
        this.hopperId = hopperId;
        this.count = count;
        this.cashUnit = cashUnit;
        this.listener = listener;
        this.sub = sub;
    }

    public CashUnit getCashUnit() {
        return cashUnit;
    }

    public int getCount() {
        return count;
    }

    public int getHopperId() {
        return hopperId;
    }

    public DispenseListener getListener() {
        return listener;
    }

    public boolean isSub() {
        return sub;
    }

    @Override
    public String toString() {
        return "Request{" + "hopperId=" + hopperId + ", count=" + count
                + ", cashUnit=" + cashUnit + ", listener=" + listener
                + ", sub=" + sub + '}';
    }
    
}
