/*
 * Mutable holder that carries payment details, cash-unit limits and an open data map into
 * CompletePanel.init. Fields can be filled all at once through the full constructor, or one by one
 * through setters after the empty constructor. Nothing is checked, so any field may be null.
 * Getters and setters hand out and keep the given references, so changes made elsewhere to the map
 * or sets show here too.
 */
package ru.torteza.gui.screen.popup.dialog.custom;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class CompleteInit {

    
    private String account;
    private Service service;
    private Commission commission;
    private SumResult sumResult;
    /**
     * Open-ended extra values; the map passed in is kept as is, not copied.
     */
    private Map<String, Object> data;
    private Locale locale;
    private Date dateOfStartPayment;
    private String cashSource;
    private MenuItem menuItem;
    
    /**
     * Allowed banknote units. This field and allowedCoins are the only fields left out of
     * toString.
     */
    private Set<CashUnit> allowedNotes;
    private Set<CashUnit> allowedCoins;

    /**
     * Leaves every field null until the setters run.
     */
    public CompleteInit() {
    }
    
    /**
     * Arguments are stored in the order given with no checks; the note and coin sets come last.
     */
    public CompleteInit(String account, Service service, Commission commission, SumResult sumResult, Map<String, Object> data,
            Locale locale, Date dateOfStartPayment, String cashSource, MenuItem menuItem, Set<CashUnit> allowedNotes, Set<CashUnit> allowedCoins) {

        this.account = account;
        this.service = service;
        this.commission = commission;
        this.sumResult = sumResult;
        this.data = data;
        this.locale = locale;
        this.dateOfStartPayment = dateOfStartPayment;
        this.cashSource = cashSource;
        this.menuItem = menuItem;
        this.allowedNotes = allowedNotes;
        this.allowedCoins = allowedCoins;
        
    }
    
    
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    /**
     * Returns the stored map itself, so a caller's edits change this object's data.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public SumResult getSumResult() {
        return sumResult;
    }

    public void setSumResult(SumResult sumResult) {
        this.sumResult = sumResult;
    }

    public Date getDateOfStartPayment() {
        return dateOfStartPayment;
    }

    public void setDateOfStartPayment(Date dateOfStartPayment) {
        this.dateOfStartPayment = dateOfStartPayment;
    }

    public String getCashSource() {
        return cashSource;
    }

    public void setCashSource(String cashSource) {
        this.cashSource = cashSource;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public Set<CashUnit> getAllowedNotes() {
        return allowedNotes;
    }

    public void setAllowedNotes(Set<CashUnit> allowedNotes) {
        this.allowedNotes = allowedNotes;
    }

    public Set<CashUnit> getAllowedCoins() {
        return allowedCoins;
    }

    public void setAllowedCoins(Set<CashUnit> allowedCoins) {
        this.allowedCoins = allowedCoins;
    }

    /**
     * Builds a one-line description. The cash-unit sets are left out, so logged output does not
     * show which notes and coins were allowed.
     */
    @Override
    public String toString() {
        return "CompleteInit{account=" + account + ", service=" + service + ", commission=" + commission + ", sumResult=" + sumResult + ", data=" + data + ", locale=" + locale + ", dateOfStartPayment=" + dateOfStartPayment + ", cashSource=" + cashSource + ", menuItem=" + menuItem + '}';
    }

}
