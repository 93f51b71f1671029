/*
 * Serializable record of a completed SBP payment: the paid Sum, terminal and merchant identifiers,
 * transaction id, cryptogram and elapsed time. Gson field names come from the SerializedName
 * annotations, and the Schema annotations describe the same fields for the OpenAPI model. Every
 * field is final and set once in the constructor. The constructor stores the references as passed
 * and only normalises the duration.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import ru.ralriro.currency.Sum;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Информация о платеже в СБП")
public class SbpPaymentResult implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "Сумма оплаты", requiredMode = REQUIRED)
    @SerializedName("paymentSum")
    private final Sum paymentSum;

    @Schema(description = "Номер терминала", example = "Terminal-0005", requiredMode = REQUIRED)
    @SerializedName("terminal")
    private final String terminal;

    @Schema(description = "Мерчант банковской системы", example = "demomerchant", requiredMode = REQUIRED)
    @SerializedName("merchant")
    private final String merchant;

    @Schema(description = "Мерчант банковской системы", example = "demomerchant", requiredMode = REQUIRED)
    @SerializedName("txnId")
    private final String txnId;

    @Schema(description = "Данные криптограммы", example = "A1235032515983010000054B527ADD42", requiredMode = REQUIRED)
    @SerializedName("cryptogram")
    private final String cryptogram;

    /**
     * Elapsed time in milliseconds; the constructor keeps it at zero or above.
     */
    @Schema(description = "Длительность операции в мс", example = "100", requiredMode = REQUIRED)
    @SerializedName("duration")
    private final long duration;

    /**
     * No argument is checked for null; each reference is stored unchanged.
     */
    public SbpPaymentResult(Sum paymentSum, String terminal, String merchant, String txnId, String cryptogram, long duration) {
        this.paymentSum = paymentSum;
        this.terminal = terminal;
        this.merchant = merchant;
        this.txnId = txnId;
        this.cryptogram = cryptogram;

        // A zero or negative duration collapses to 0, so -5 and 0 both store 0 while 100 stays
        // 100. As a result getDuration never returns a negative value.
        if(duration > 0) {
            this.duration = duration;
        } else {
            this.duration = 0;
        }
    }

    //CHECKSTYLE.OFF
    @Override
    public String toString() {
        // Lists every field through its getter in declaration order; the Sum is rendered by its
        // own toString.
        return "SbpPaymentResult(paymentSum=" + getPaymentSum() + ", terminal=" + getTerminal() + ", merchant=" + getMerchant() + ", txnId=" + getTxnId() + ", cryptogram=" + getCryptogram() + ", duration=" + getDuration() + ")";
    }
    //CHECKSTYLE.ON

    public Sum getPaymentSum() {
        return this.paymentSum;
    }

    public String getTerminal() {
        return this.terminal;
    }

    public String getMerchant() {
        return this.merchant;
    }

    public String getTxnId() {
        return this.txnId;
    }

    public String getCryptogram() {
        return this.cryptogram;
    }

    public long getDuration() {
        return this.duration;
    }
}
