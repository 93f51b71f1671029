/*
 * Base class for operation results, holding the identifying data of one operation. That data is a
 * local date-time, reference strings, terminal, merchant and currency, plus a string map of extra
 * data and an optional list of Amount values. The two longer constructors delegate to the
 * seven-argument one first and only then write to the map. Every path therefore sets the same core
 * fields before any extra data is added. Subclasses add their own amount, balance, fee or list on
 * top.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    protected Date datetimeLocal;

    protected String stan;

    protected String rrn;

    protected String authIdentResponse;

    protected String terminal;

    protected String merchant;

    protected Currency currency;

    /**
     * Initialised at its declaration, so the map already exists when any constructor body runs;
     * both delegating constructors rely on this when they write to it.
     */
    protected Map<String, String> additionalData = new HashMap<>();

    /**
     * Private and null until setAdditionalAmounts is called; subclasses reach it only through the
     * getter and setter.
     */
    private List<Amount> additionalAmounts;

    /**
     * Copies the entries into this object's own map rather than keeping the caller's map; a null
     * argument makes putAll throw NullPointerException.
     */
    public OperationResult(Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency, Map<String, String> additionalData) {
        this(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.additionalData.putAll(additionalData);
    }

    public OperationResult(Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal,
                           String merchant, Currency currency, String tptpAccountFrom) {
        this(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        // A null tptpAccountFrom is still stored, as the key tptp_account_from with a null value.
        additionalData.put("tptp_account_from", tptpAccountFrom);
    }

    public OperationResult(Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        this.datetimeLocal = datetimeLocal;
        this.stan = stan;
        this.rrn = rrn;
        this.authIdentResponse = authIdentResponse;
        this.terminal = terminal;
        this.merchant = merchant;
        this.currency = currency;
    }

    /**
     * Returns null both when the key was never set and when it was set to null.
     */
    public String getTptpAccountFrom() {
        return additionalData.get("tptp_account_from");
    }

    /**
     * Returns the live map, so callers can add or remove entries in place.
     */
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public Date getDatetimeLocal() {
        return datetimeLocal;
    }

    public String getStan() {
        return stan;
    }

    public String getRrn() {
        return rrn;
    }

    public String getAuthIdentResponse() {
        return authIdentResponse;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getMerchant() {
        return merchant;
    }

    public Currency getCurrency() {
        return currency;
    }

    public List<Amount> getAdditionalAmounts() {
        return additionalAmounts;
    }

    public void setAdditionalAmounts(List<Amount> additionalAmounts) {
        this.additionalAmounts = additionalAmounts;
    }

    @Override
    public String toString() {
        return "OperationResult{" +
                "datetimeLocal=" + datetimeLocal +
                ", stan=" + stan +
                ", rrn=" + rrn +
                ", authIdentResponse=" + authIdentResponse +
                ", terminal=" + terminal +
                ", merchant=" + merchant +
                ", currency=" + currency +
                ", additionalData=" + additionalData +
                '}';
    }
}
