/*
 * Bundles the values a screen is started with: reference objects, a shared data map, an amount,
 * the screen's position, locale, rate, printer state, accepted cash units, start date, current sum
 * and menu item. All of these are given to one constructor and read back through getters. The
 * object is then handed on, for example to ScreenListener.showPopup together with a screen
 * description. Only the provider fee and the payment list can change after construction.
 */
package ru.torteza.gui2.screen;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.session.Payment;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.FeeSum;

public class ScreenInit {

    private Service service;
    private Commission commission;
    private Dealer dealer;
    private Point point;
    private Map<String, Object> data;
    /**
     * Boxed, so it may be null; the constructor stores it without checks.
     */
    private Integer sum;
    private Double currencyRate;
    private boolean printerError;
    private Set<CashUnit> allowedNotes;
    private Set<CashUnit> allowedCoins;
    /**
     * Together with screenCount this gives the screen's place in a sequence; nothing checks that
     * screenNo stays below screenCount.
     */
    private int screenNo;
    private int screenCount;
    private Locale locale;
    private ServiceType serviceType;
    private Date dateOfStartPayment;
    private Sum currentSum;
    private MenuItem menuItem;
    private FeeSum providerFee;

    /**
     * Not a constructor argument, so it stays null until setPayments assigns it.
     */
    private List<Payment> payments;

    /**
     * Stores each argument as given, keeping references to the map and the sets, so changes the
     * caller later makes to them show through the getters. The parameter printError feeds the
     * printerError field.
     */
    public ScreenInit(Service service, Commission commission, Dealer dealer, Point point, Map<String, Object> data, Integer sum, int screenNo, int screenCount, Locale locale, ServiceType serviceType, Double currencyRate, boolean printError, Set<CashUnit> allowedNotes, Set<CashUnit> allowedCoins, Date dateOfStartPayment, Sum currentSum, MenuItem menuItem, FeeSum providerFee) {
        this.service = service;
        this.commission = commission;
        this.dealer = dealer;
        this.point = point;
        this.data = data;
        this.sum = sum;
        this.screenNo = screenNo;
        this.screenCount = screenCount;
        this.locale = locale;
        this.serviceType = serviceType;
        this.currencyRate = currencyRate;
        this.printerError = printError;
        this.allowedNotes = allowedNotes;
        this.allowedCoins = allowedCoins;
        this.dateOfStartPayment = dateOfStartPayment;
        this.currentSum = currentSum;
        this.menuItem = menuItem;
        this.providerFee = providerFee;
    }

    public Commission getCommission() {
        return commission;
    }

    /**
     * Returns the held map instance itself, so writes through it are seen by every holder of this
     * object.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public Dealer getDealer() {
        return dealer;
    }

    public Locale getLocale() {
        return locale;
    }

    public Point getPoint() {
        return point;
    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getScreenNo() {
        return screenNo;
    }

    public Service getService() {
        return service;
    }

    public Integer getSum() {
        return sum;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Double getCurrencyRate() {
        return currencyRate;
    }

    public boolean isPrinterError() {
        return printerError;
    }

    public Set<CashUnit> getAllowedCoins() {
        return allowedCoins;
    }

    public Set<CashUnit> getAllowedNotes() {
        return allowedNotes;
    }

    public Date getDateOfStartPayment() {
        return dateOfStartPayment;
    }

    public Sum getCurrentSum() {
        return currentSum;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public FeeSum getProviderFee() {
        return providerFee;
    }

    /**
     * One of two setters; the fee can be replaced after the screen has been set up.
     */
    public void setProviderFee(FeeSum providerFee) {
        this.providerFee = providerFee;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    /**
     * Replaces the stored reference with the given list, which may be null.
     */
    public void setPayments(List<Payment> npayments) {
        this.payments = npayments;
    }
}
