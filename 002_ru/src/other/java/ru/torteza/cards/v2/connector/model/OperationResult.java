/*
 * Holds the fields common to results of card operations: local date-time, stan, rrn,
 * authIdentResponse, terminal, merchant and currency, plus a string map of extra data and an
 * optional list of additional amounts. The seven-field constructor sets the fixed fields. The
 * other two constructors chain to it before filling the extra map, either from a caller's map or
 * with one tptp_account_from entry that getTptpAccountFrom reads back. Additional amounts can only
 * be set through the setter after construction.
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
     * Initialised at declaration, so every constructor starts from an empty map and
     * getAdditionalData never returns null. The getter hands out this live map, so changes made by
     * callers show up here.
     */
    protected Map<String, String> additionalData = new HashMap<String, String>();
    /**
     * Null until setAdditionalAmounts is called, and not included in toString.
     */
    private List<Amount> additionalAmounts;

    public OperationResult(Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant,
                           Currency currency, Map<String, String> additionalData) {
        this(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        // Copies the entries rather than keeping the caller's map. A null map makes putAll throw
        // NullPointerException.
        this.additionalData.putAll(additionalData);
    }

    public OperationResult(Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant,
                           Currency currency, String tptpAccountFrom) {
        this(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        // HashMap accepts a null value, so a null account still creates the key.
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
     * Returns null when the key was never stored, for example after the seven-field constructor,
     * or the map constructor with a map lacking that key.
     */
    public String getTptpAccountFrom() {
        return additionalData.get("tptp_account_from");
    }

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
