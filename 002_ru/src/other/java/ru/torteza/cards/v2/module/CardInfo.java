package ru.torteza.cards.v2.module;

import java.util.Date;

import ru.torteza.cards.v2.connector.model.AccountInfo;

/**
 * Содержит набор основных сведений, относящихся к карте.
 */
public class CardInfo {
    /**
     * The first eight fields are fixed at construction. accountInfo and expirationDate are set
     * only by the longer constructors and stay null otherwise. rawCheque is the only field that
     * can change later.
     */
    private final boolean iinCard;
    private final String pan;
    private final String cardholderName;
    private final String appName;
    private final String appID;
    private final String terminal;
    private final String merchant;
    private final PanHash panHash;

    private AccountInfo accountInfo;
    private Date expirationDate;
    private String rawCheque;

    /**
     * Создаёт экземпляр CardInfo.
     * @param iinCard       флаг использования карты. True говорит о том, что была использована
     *                      IIN-карта.
     * @param pan           номер банковской карты.
     * @param panHash       хэшированный номер банковской карты.
     * @param cardholderName имя держателя карты.
     * @param appName       название приложения, с которым идёт работа.
     * @param appID         идентификатор приложения, с которым идёт работа.
     * @param terminal      номер терминала.
     * @param merchant      номер продавца.
     */
    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName,
                    String appID, String terminal, String merchant) {
        // No argument is checked, and nulls are stored as given.
        this.iinCard = iinCard;
        this.pan = pan;
        this.panHash = panHash;
        this.cardholderName = cardholderName;
        this.appName = appName;
        this.appID = appID;
        this.terminal = terminal;
        this.merchant = merchant;
    }

    /**
     * Same as the eight-argument form plus an expiration date. accountInfo stays null.
     */
    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID,
                    String terminal, String merchant, Date expirationDate) {
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant);
        this.expirationDate = expirationDate;
    }

    /**
     * Создаёт экземпляр CardInfo.
     * @param iinCard       флаг использования карты. True говорит о том, что была использована
     *                      IIN-карта.
     * @param pan           номер банковской карты.
     * @param panHash       хэшированный номер банковской карты.
     * @param cardholderName имя держателя карты.
     * @param appName       название приложения, с которым идёт работа.
     * @param appID         идентификатор приложения, с которым идёт работа.
     * @param terminal      номер терминала.
     * @param merchant      номер продавца.
     * @param accountInfo   информация о счетах.
     */
    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName,
                    String appID, String terminal, String merchant, AccountInfo accountInfo) {
        // Delegates the common fields, then adds account info. expirationDate stays null.
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant);
        this.accountInfo = accountInfo;
    }

    public CardInfo(boolean iinCard, String pan, PanHash panHash, String cardholderName, String appName, String appID,
                    String terminal, String merchant, AccountInfo accountInfo, Date expirationDate) {
        // Goes through the accountInfo constructor, so both optional values end up set.
        this(iinCard, pan, panHash, cardholderName, appName, appID, terminal, merchant, accountInfo);
        this.expirationDate = expirationDate;
    }

    /**
     * Метод возвращает номер банковской карты.
     * @return номер банковской карты.
     */
    public String getPan() {
        return pan;
    }

    /**
     * Метод возвращает хэшированный номер банковской карты.
     * @return хэшированный номер банковской карты.
     */
    public PanHash getPanHash() {
        return panHash;
    }

    /**
     * Метод возвращает имя держателя карты.
     * @return имя держателя карты.
     */
    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * Метод возвращает название приложения, с которым происходила работа.
     * @return название приложения, с которым происходила работа.
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Метод возвращает идентификатор приложения, с которым происходила работа.
     * @return идентификатор приложения, с которым происходила работа.
     */
    public String getAppID() {
        return appID;
    }

    /**
     * Метод возвращает номер терминала.
     * @return номер терминала.
     */
    public String getTerminal() {
        return terminal;
    }

    /**
     * Метод возвращает номер продавца.
     * @return номер продавца.
     */
    public String getMerchant() {
        return merchant;
    }

    /**
     * Метод возвращает информацию о счетах банковской карты.
     * @return информацию о счетах банковской карты.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Метод возвращает True, если использована IIN-карта.
     * @return True, если использована IIN-карта.
     */
    public boolean isIinCard() {
        return iinCard;
    }

    /**
     * Метод возвращает дату истечения срока действия банковской карты или
     * null, если она не задана.
     * @return дата истечения срока действия банковской карты.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Null until setRawCheque is called.
     */
    public String getRawCheque() {
        return rawCheque;
    }

    public void setRawCheque(String rawCheque) {
        this.rawCheque = rawCheque;
    }

    /**
     * Prints every field except expirationDate and rawCheque.
     */
    @Override
    public String toString() {
        return "CardInfo{"
                + "iinCard=" + iinCard
                + ", pan=" + pan
                + ", cardholderName=" + cardholderName
                + ", appName=" + appName
                + ", appID=" + appID
                + ", terminal=" + terminal
                + ", merchant=" + merchant
                + ", accountInfo=" + accountInfo
                + ", panHash=" + panHash
                + '}';
    }


}
