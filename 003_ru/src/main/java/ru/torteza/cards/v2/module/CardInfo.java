/*
 * Holds card data reported alongside an operation result: the PAN and its hash, cardholder and
 * application data, terminal and merchant, plus optional account info, expiry date and raw cheque.
 * The eight core fields are fixed at construction. Four chained constructors allow account info
 * and expiry in any combination, and only the raw cheque can be set afterwards.
 */
package ru.torteza.cards.v2.module;

import java.util.Date;

import ru.torteza.cards.v2.connector.model.AccountInfo;

public class CardInfo {

    private final boolean iinCard;
    private final String pan;
    private final String cardholderName;
    private final String appName;
    private final String appID;
    private final String terminal;
    private final String merchant;
    private final PanHash panHash;
    /**
     * Set only by the constructors that take an AccountInfo; null otherwise.
     */
    private AccountInfo accountInfo;
    /**
     * Set only by the constructors that take a Date; null otherwise.
     */
    private Date expirationDate;
    /**
     * Null until setRawCheque is called, since no constructor sets it.
     */
    private String rawCheque;

    /**
     * Checks no argument, so any of the strings and panHash may be null.
     */
    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID, String terminal, String merchant) {
        this.iinCard = iinCard;
        this.pan = pan;
        this.panHash = panHash;
        this.cardholderName = cardholderName;
        this.appName = appName;
        this.appID = appID;
        this.terminal = terminal;
        this.merchant = merchant;
    }

    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID, String terminal, String merchant, Date expirationDate) {
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant);
        this.expirationDate = expirationDate;
    }

    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID, String terminal, String merchant, AccountInfo accountInfo) {
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant);
        this.accountInfo = accountInfo;
    }

    /**
     * Chains through the account-info constructor and then sets the expiry. This way, each of the
     * four combinations ends in the eight-argument base.
     */
    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID, String terminal, String merchant, AccountInfo accountInfo, Date expirationDate) {
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant, accountInfo);
        this.expirationDate = expirationDate;
    }

    public String getPan() {
        return pan;
    }

    public PanHash getPanHash() {
        return panHash;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppID() {
        return appID;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getMerchant() {
        return merchant;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public boolean isIinCard() {
        return iinCard;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getRawCheque() {
        return rawCheque;
    }

    public void setRawCheque(String rawCheque) {
        this.rawCheque = rawCheque;
    }

    /**
     * Leaves out expirationDate and rawCheque.
     */
    @Override
    public String toString() {
        return "CardInfo{" +
                "iinCard=" + iinCard +
                ", pan=" + pan +
                ", cardholderName=" + cardholderName +
                ", appName=" + appName +
                ", appID=" + appID +
                ", terminal=" + terminal +
                ", merchant=" + merchant +
                ", accountInfo=" + accountInfo +
                ", panHash=" + panHash +
                '}';
    }
}
