/*
 * Holds the outcome of one card payment made on a payment terminal: the amount, terminal and
 * merchant identifiers, masked card number, card name and numeric type, authorization and
 * reference codes, transaction time, terminal receipt number, slip text and operation duration.
 * All fields are final and set once through one of two constructors, the shorter of which
 * delegates to the longer; the getters only read them back. Gson maps each field to the JSON key
 * in its SerializedName, the Schema annotations describe the same keys for the OpenAPI model, and
 * Keep stops ProGuard from stripping or renaming the class.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import proguard.annotation.Keep;

import ru.ralriro.currency.Sum;

/**
 * Класс, описывающий результат оплаты средства платежа
 */

@Schema(description = "Результат оплаты картой")
@Keep
public class CardPaymentResult implements Serializable {
    /**
     * Fixed version for Java serialization; a stream written with one value fails to deserialize
     * into a class with another.
     */
    private static final long serialVersionUID = 1L;

    /**
     * сумма оплаты
     */
    @Schema(description = "Сумма оплаты", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName(value = "paymentSum")
    private final Sum paymentSum;

    /**
     * Номер терминала
     */
    @Schema(description = "Номер терминала", requiredMode = Schema.RequiredMode.REQUIRED, example = "Terminal-0005")
    @SerializedName(value = "terminal")
    private final String terminal;

    /**
     * Замаскированный номер карты
     */
    @Schema(description = "Замаскированный номер карты", requiredMode = Schema.RequiredMode.REQUIRED, example = "2222************5555")
    @SerializedName(value = "pan")
    private final String pan;

    /**
     * Тип карты
     */
    @Schema(description = "Тип карты", requiredMode = Schema.RequiredMode.REQUIRED, example = "Visa")
    @SerializedName(value = "cardName")
    private final String cardName;

    /**
     * Тип карты
     */
    @Schema(description = "Тип карты", requiredMode = Schema.RequiredMode.REQUIRED, example = "4")
    @SerializedName(value = "cardType")
    private final int cardType;

    /**
     * Код авторизации
     */
    @Schema(description = "Код авторизации", requiredMode = Schema.RequiredMode.REQUIRED, example = "1234AR")
    @SerializedName(value = "authCode")
    private final String authCode;

    /**
     * Мерчант банковской системы
     */
    @Schema(description = "Мерчант банковской системы", requiredMode = Schema.RequiredMode.REQUIRED, example = "MC-12347145")
    @SerializedName(value = "merchant")
    private final String merchant;

    /**
     * RNN
     */
    @Schema(description = "RNN", requiredMode = Schema.RequiredMode.REQUIRED, example = "744123")
    @SerializedName(value = "refNum")
    private final String refNum;

    /**
     * Время транзакции
     */
    @Schema(description = "Время транзакции", requiredMode = Schema.RequiredMode.REQUIRED, example = "2020-10-26T11:48:01.897+0700")
    @SerializedName(value = "txnDate")
    private final Date txnDate;

    /**
     * Номер чека пос-терминала
     */
    @Schema(description = "Номер чека пос-терминала", requiredMode = Schema.RequiredMode.REQUIRED, example = "9")
    @SerializedName(value = "docNum")
    private final int docNum;

    /**
     * Слип
     */
    @Schema(description = "Слип", requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName(value = "receipt")
    private final String receipt;

    /**
     * Длительность операции в мс
     */
    @Schema(description = "Длительность операции в мс", requiredMode = Schema.RequiredMode.REQUIRED, example = "100")
    @SerializedName(value = "duration")
    private final long duration;

    /**
     * Convenience form for callers without a terminal receipt number: it passes 0 as docNum to the
     * full constructor, so the null check on the sum still runs.
     */
    public CardPaymentResult(Sum paymentSum, String terminal, String pan, String cardName, int cardType,
            String authCode, String merchant, String refNum, Date txnDate, String receipt, long duration) {
        this(paymentSum, terminal, pan, cardName, cardType, authCode, merchant, refNum, txnDate, 0, receipt, duration);
    }

    public CardPaymentResult(Sum paymentSum, String terminal, String pan, String cardName, int cardType,
            String authCode, String merchant, String refNum, Date txnDate, int docNum, String receipt, long duration) {
        // The sum is the only argument checked; every other reference, including terminal, pan and
        // txnDate, may be null and is stored as given, and the int and long values are taken
        // without range checks.
        if (paymentSum == null) {
            throw new IllegalArgumentException("Sum must be set");
        }

        this.paymentSum = paymentSum;
        this.terminal = terminal;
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
     * Builds the text through the getters, listing every field in declaration order, pan and
     * receipt included as stored; a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "CardPaymentResult(paymentSum=" + this.getPaymentSum() + ", terminal=" + this.getTerminal()
                + ", pan=" + this.getPan() + ", cardName=" + this.getCardName() + ", cardType=" + this.getCardType()
                + ", authCode=" + this.getAuthCode() + ", merchant=" + this.getMerchant() + ", refNum=" + this
                .getRefNum() + ", txnDate=" + this.getTxnDate() + ", docNum=" + this.getDocNum() + ", receipt=" + this
                .getReceipt() + ", duration=" + this.getDuration() + ")";
    }

    public Sum getPaymentSum() {
        return this.paymentSum;
    }

    public String getTerminal() {
        return this.terminal;
    }

    public String getPan() {
        return this.pan;
    }

    public String getCardName() {
        return this.cardName;
    }

    /**
     * A numeric code kept apart from the textual cardName; this class attaches no meaning to its
     * values.
     */
    public int getCardType() {
        return this.cardType;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public String getMerchant() {
        return this.merchant;
    }

    public String getRefNum() {
        return this.refNum;
    }

    /**
     * Returns the same Date instance that was passed to the constructor, not a copy.
     */
    public Date getTxnDate() {
        return this.txnDate;
    }

    /**
     * Returns 0 when the object was created through the constructor without docNum.
     */
    public int getDocNum() {
        return this.docNum;
    }

    public String getReceipt() {
        return this.receipt;
    }

    /**
     * Milliseconds as supplied by the caller; nothing in this class measures it.
     */
    public long getDuration() {
        return this.duration;
    }
}
