package ru.torteza.pos;

import java.util.Date;
import java.util.Objects;

/**
 *  Результат карточной операции.
 *  Входные параметры не проверяются на null.
 */
public final class CardPaymentResult {

    private String terminalId;

    private String pan;

    private String cardName;

    private int cardType;

    /** Код авторизации */
    private final String authCode;

    /** ID мерчанта */
    private final String merchant;

    /**
     * Номер транзакции.
     */
    private final String refNum;

    /** Дата операции */
    private final Date txnDate;

    /** Номер документа */
    private final int docNum;

    /** Текстовое представление результата операции */
    private final String receipt;

    /** Время выполнения операции */
    private final long duration;

    /**
     * Конструктор для {@link CardPaymentResult} без номера документа.
     *
     * @param txnDate        - Дата операции
     * @param receipt        - текстовое представление результата операции
     * @param duration       - время выполнения операции
     */
    private CardPaymentResult(final String terminalId,
                              final String pan,
                              final String cardName,
                              final int cardType,
                              final String authCode,
                              final String merchant,
                              final String refNum,
                              final Date txnDate,
                              final String receipt,
                              final long duration) {
        // Without a document number, docNum is stored as 0.
        this(terminalId, pan, cardName, cardType, authCode, merchant, refNum, txnDate, 0, receipt, duration);
    }

    /**
     * Конструктор для {@link CardPaymentResult}.
     *
     * @param txnDate        - Дата операции
     * @param docNum         - Номер документа
     * @param receipt        - текстовое представление результата операции
     * @param duration       - время выполнения операции
     */
    @SuppressWarnings({"PMD.ExcessiveParameterList"})
    public CardPaymentResult(final String terminalId,
                             final String pan,
                             final String cardName,
                             final int cardType,
                             final String authCode,
                             final String merchant,
                             final String refNum,
                             final Date txnDate,
                             final int docNum,
                             final String receipt,
                             final long duration) {

        // References are stored as given; the Date is not copied, so later changes to the caller's
        // Date alter txnDate, equals and hashCode.
        this.terminalId = terminalId;
        this.pan = pan;
        this.cardName = cardName;

        this.cardType = cardType;

        this.authCode = authCode;
        this.merchant = merchant;

        this.refNum = refNum;
        this.txnDate = txnDate;
        this.docNum = docNum;
        this.receipt = receipt;

        this.duration = duration;
    }

    /**
     * Get terminal id.
     *
     * @return terminal id
     */
    public final String getTerminalId() {
        return terminalId;
    }

    /**
     * Get card number.
     *
     * @return card number
     */
    public final String getPan() {
        return pan;
    }

    /**
     * Get card name.
     *
     * @return card name.
     */
    private String getCardName() {
        return cardName;
    }

    /**
     * Get card type
     *
     * @return card type
     */
    private int getCardType() {
        return cardType;
    }

    /**
     * Код авторизации
     */
    public final String getAuthCode() {
        return authCode;
    }

    /**
     * ID мерчанта
     */
    public final String getMerchant() {
        return merchant;
    }

    /**
     * Номер транзакции.
     */
    public final String getRefNum() {
        return refNum;
    }

    /**
     * Дата операции
     */
    private Date getTxnDate() {
        return txnDate;
    }

    /**
     * Номер документа
     */
    private int getDocNum() {
        return docNum;
    }

    /**
     * Текстовое представление результата операции
     */
    public final String getReceipt() {
        return receipt;
    }

    /**
     * Время выполнения операции
     */
    private long getDuration() {
        return duration;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof gives the same result here, because
        // the class is final.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CardPaymentResult that = (CardPaymentResult) o;

        // receipt and duration take no part in equality, so results that differ only in receipt
        // text or timing are equal.
        return cardType == that.cardType &&
                Objects.equals(terminalId, that.terminalId) &&
                Objects.equals(pan, that.pan) &&
                Objects.equals(cardName, that.cardName) &&
                Objects.equals(authCode, that.authCode) &&
                Objects.equals(merchant, that.merchant) &&
                Objects.equals(refNum, that.refNum) &&
                Objects.equals(txnDate, that.txnDate) &&
                docNum == that.docNum;
    }

    @Override
    public final int hashCode() {
        // Hashes a subset of the fields compared in equals (docNum, receipt and duration are left
        // out), so equal objects still get equal hashes.
        return Objects.hash(terminalId, pan, cardName, cardType, authCode, merchant, refNum, txnDate);
    }

    @Override
    public final String toString() {
        // Prints every field, the full pan and the receipt text included.
        return "CardPaymentResult{" +
                "terminal='" + terminalId + '\'' +
                ", pan='" + pan + '\'' +
                ", cardName='" + cardName + '\'' +
                ", cardType=" + cardType +
                ", authCode='" + authCode + '\'' +
                ", merchant='" + merchant + '\'' +
                ", refNum='" + refNum + '\'' +
                ", txnDate=" + txnDate +
                ", docNum=" + docNum +
                ", receipt=" + receipt +
                ", duration=" + duration +
                '}';
    }
}
