/*
 * Serializable record that pairs a Keeper of cash with the device class, a ServerUser and two
 * dates. The constructor stamps date with the current time and stores the supplied lastDate.
 * Point, dealer, payment system and bank are optional and set afterwards, as are the payout flag
 * and the two dispenser maps. Identity for equals and hashCode rests only on id and date.
 */
package ru.torteza.hardware.device.cashin;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.reference.point.Bank;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;

public class MoneyCollection implements Serializable {
    /**
     * A fixed UID keeps streams written earlier readable after recompiling, as long as the fields
     * stay compatible.
     */
    static final long serialVersionUID = 1590627601133878533L;
    private int id;
    private Date lastDate;
    private Date date;
    private Keeper keeper;
    private DeviceClass deviceClass;
    private ServerUser menuUser;
    private Point point; // опц
    private Dealer dealer; //опц
    private PaymentSystem paymentSystem; //опц
    private Bank bank;   //опц
    /**
     * Stays false unless setPayout is called.
     */
    private boolean payout = false;
    /**
     * The outer key is an Integer chosen by the caller, and each inner map counts items per
     * Denomination. The setter stores the map as given, and the getter returns that same map.
     */
    private Map<Integer, Map<Denomination, Integer>> dispenserStore;
    private Map<Denomination, Integer> dispenserReject;

    /**
     * Leaves every field at its default: null references, id 0 and payout false.
     */
    public MoneyCollection() {
    }

    public MoneyCollection(final int id, final Keeper keeper, final DeviceClass deviceClass, final Date lastDate, final ServerUser menuUser) {
        this.id = id;
        this.keeper = keeper;
        this.deviceClass = deviceClass;
        this.lastDate = lastDate;
        // date is always the construction time here. setDate can override it, which also changes
        // equality and the hash.
        this.date = new Date();
        this.menuUser = menuUser;
    }

    public int getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public Keeper getKeeper() {
        return keeper;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public ServerUser getMenuUser() {
        return menuUser;
    }   

    public Bank getBank() {
        return bank;
    }

    public void setBank(final Bank bank) {
        this.bank = bank;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public void setDealer(final Dealer dealer) {
        this.dealer = dealer;
    }

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(PaymentSystem paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(final Point point) {
        this.point = point;
    }

    public boolean isPayout() {
        return payout;
    }

    public void setPayout(final boolean payout) {
        this.payout = payout;
    }

    public Map<Integer, Map<Denomination, Integer>> getDispenserStore() {
        return dispenserStore;
    }

    public void setDispenserStore(final Map<Integer, Map<Denomination, Integer>> dispenserStore) {
        this.dispenserStore = dispenserStore;
    }

    public Map<Denomination, Integer> getDispenserReject() {
        return dispenserReject;
    }

    public void setDispenserReject(final Map<Denomination, Integer> dispenserReject) {
        this.dispenserReject = dispenserReject;
    }   

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append("[").
                append("id=").append(id).
                append(", class=").append(deviceClass).
                append(", date=").append(date).
                append(" keeper=").append(keeper).
                append("]").toString();
    }    

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final MoneyCollection other = (MoneyCollection) obj;
        // Only id and date decide equality, so two records with the same id and date but different
        // keepers are equal.
        if (this.id != other.id) return false;
        // The same reference, including both null, passes. Otherwise a null this.date or unequal
        // dates fail.
        if (this.date != other.date && (this.date == null || !this.date.equals(other.date))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes id and date the same way equals compares them. For example, id 3 with a null date
        // gives (205 + 3) * 41 = 8528.
        int hash = 205 + this.id;
        hash = 41 * hash + (this.date != null ? this.date.hashCode() : 0);
        return hash;
    }
}
