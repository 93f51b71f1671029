/*
 * Describes one payment for a sale: a method code, the pre- and post-payment sums in kopecks,
 * receipt delivery settings, and the result object of each payment channel that was used. The
 * constructor enforces which result object each method code needs and then stores everything
 * unchanged. getCashlessSum and getCashSum total the amounts reported by the attached result
 * objects, not the declared sums. isSkipFiscalization returns true only when a payment has no sums
 * and no channel results other than external operations whose type-5 total equals the amount
 * passed in.
 */
package pro.obvarel.model2.sale.payment;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;
import pro.obvarel.model2.sale.payment.cash.AcceptedCashbackCardDto;
import pro.obvarel.model2.sale.payment.cash.CashIncomeDto;
import pro.obvarel.model2.sale.payment.ext.ExtPaymentOperationsDto;
import pro.obvarel.model2.sale.payment.sbp.SbpPaymentDto;

import proguard.annotation.Keep;

import ru.ralriro.model.hardware.CardPaymentResult;

@Schema(description = "Информация о платеже")
@Keep
public class PaymentDto {

    @Keep
    public static final class Type {

        public static final int BANK_CARD = 0;
        public static final int SBP = 1;
        public static final int SBER_BIO = 2;
        public static final int CASH = 3;
        public static final int OTHER = 100;

        private Type() {
        }
    }

    @Keep
    public static final class ReceiptType {
        public static final int PRINTED = 0;
        public static final int ELECTRONIC = 1;

        private ReceiptType() {
        }
    }

    @Schema(description = "Тип платежа:\n" +
            "0 - банковская карта,\n" +
            "1 - СБП,\n" +
            "2 - СБЕР биометрия,\n" +
            "3 - наличность," +
            "100 - другой способ оплаты",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("type")
    private final int type;

    @Schema(description = "Предоплата в копейках", example = "120000",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("prePaymentSum")
    private final long prePaymentSum;

    @Schema(description = "Оставшаяся часть суммы в копейках", example = "500",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("postPaymentSum")
    private final long postPaymentSum;

    @Schema(description = "Получатель электронного чека (e-mail или номер телефона)",
            example = "admin@shop.example", allowableValues = "e-mail, phone")
    @SerializedName("receiptRecipient")
    private final String receiptRecipient;

    @Schema(description = "Тип чека:\n" +
            "0 - Бумажный;\n" +
            "1 - Электронный.",
            example = "1",
            allowableValues = "0,1",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SerializedName("receiptType")
    private final int receiptType;

    @Schema(description = "Принятая карта сдачи")
    @SerializedName("acceptedCashbackCard")
    private final AcceptedCashbackCardDto acceptedCashbackCard;

    @Schema(description = "Оплата через систему быстрых платежей (при наличии)")
    @SerializedName("sbpPayment")
    private final SbpPaymentDto sbpPayment;

    @Schema(description = "Результат оплаты картой (при наличии)")
    @SerializedName("cardPayment")
    private final CardPaymentResult cardPayment;

    @Schema(description = "Результат оплаты наличкой (при наличии)")
    @SerializedName("cashIncome")
    private final CashIncomeDto cashIncome;

    @Schema(description = "Результат оплаты через платёжные инструменты (при наличии)")
    @SerializedName("externalPayments")
    private final ExtPaymentOperationsDto extPaymentOperations;

    public PaymentDto(
            int type,
            long prePaymentSum,
            long postPaymentSum,
            String receiptRecipient,
            int receiptType,
            AcceptedCashbackCardDto acceptedCashbackCard,
            CardPaymentResult cardPayment,
            SbpPaymentDto sbpPayment,
            CashIncomeDto cashIncome,
            ExtPaymentOperationsDto extPaymentOperations
    ) {
        // Both sums must be non-negative; zero is allowed.
        Preconditions.checkNonNegative(prePaymentSum, "prePaymentSum");
        Preconditions.checkNonNegative(postPaymentSum, "postPaymentSum");

        // A null recipient is allowed and skips the 190-character length limit.
        if (receiptRecipient != null) {
            Preconditions.checkMaxLength(receiptRecipient, 190, "receiptRecipient");
        }

        // The range check alone would admit a code such as 50. The list check below narrows it to
        // the five defined codes, so 50 passes here and then fails with the "must be in" message.
        Preconditions.checkRange(type, Type.BANK_CARD, Type.OTHER, "type");

        if (!List.of(Type.BANK_CARD, Type.SBP, Type.SBER_BIO, Type.CASH, Type.OTHER).contains(type)) {
            throw new IllegalArgumentException("Field 'type' must be in [0,1,2,3,100]");
        } else if (type == Type.BANK_CARD && cardPayment == null) {
            throw new IllegalArgumentException("Type is BANK_CARD, but field 'cardPayment' is null");
        } else if (type == Type.SBP && sbpPayment == null) {
            throw new IllegalArgumentException("Type is SBP, but field 'sbpPayment' is null");
        } else if (type == Type.CASH && cashIncome == null) {
            throw new IllegalArgumentException("Type is CASH, but field 'cashIncome' is null");
        }

        // receiptType must be PRINTED (0) or ELECTRONIC (1), whether or not a receiptRecipient is
        // given.
        Preconditions.checkOneOf(receiptType, "receiptType", new Integer[]{ReceiptType.PRINTED, ReceiptType.ELECTRONIC});

        this.prePaymentSum = prePaymentSum;
        this.postPaymentSum = postPaymentSum;
        this.receiptRecipient = receiptRecipient;
        this.receiptType = receiptType;
        this.cardPayment = cardPayment;
        this.cashIncome = cashIncome;
        this.sbpPayment = sbpPayment;
        this.type = type;
        this.acceptedCashbackCard = acceptedCashbackCard;
        this.extPaymentOperations = extPaymentOperations;
    }

    @Schema(hidden = true)
    public long getCashlessSum() {
        long sum = 0;

        if (cardPayment != null) {
            sum += cardPayment.getPaymentSum().getValue();
        }

        if (sbpPayment != null) {
            sum += sbpPayment.getSbpOperation().getSum();
        }

        return sum;
    }

    @Schema(hidden = true)
    public long getCashSum() {
        long sum = 0;

        if (cashIncome != null) {
            sum += cashIncome.getCashSum();
        }

        return sum;
    }

    @Schema(hidden = true)
    public boolean isSkipFiscalization(long type5Sum) {
        // Passes only when nothing came through card, SBP, cash or a cashback card and both
        // declared sums are at most zero, which the constructor's non-negative checks reduce to
        // exactly zero. In that case the result depends on the external operations alone.
        if (prePaymentSum <= 0
                && postPaymentSum <= 0
                && cardPayment == null
                && sbpPayment == null
                && cashIncome == null
                && acceptedCashbackCard == null
        ) {
            if (extPaymentOperations != null) {
                // Compares the external totals' type-5 sum with the argument for exact equality:
                // totals of 1500 with an argument of 1500 give true, and an argument of 1499 gives
                // false. With no external operations the result is false.
                return (extPaymentOperations.getTotals().getType5Sum() == type5Sum);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int getType() {
        return this.type;
    }

    public long getPrePaymentSum() {
        return this.prePaymentSum;
    }

    public long getPostPaymentSum() {
        return this.postPaymentSum;
    }

    public String getReceiptRecipient() {
        return this.receiptRecipient;
    }

    public int getReceiptType() {
        return this.receiptType;
    }

    public AcceptedCashbackCardDto getAcceptedCashbackCard() {
        return this.acceptedCashbackCard;
    }

    public SbpPaymentDto getSbpPayment() {
        return this.sbpPayment;
    }

    public CardPaymentResult getCardPayment() {
        return this.cardPayment;
    }

    public CashIncomeDto getCashIncome() {
        return this.cashIncome;
    }

    public ExtPaymentOperationsDto getExtPaymentOperations() {
        return this.extPaymentOperations;
    }

    @Override
    public String toString() {
        return "PaymentDto(type=" + this.getType() + ", prePaymentSum=" + this.getPrePaymentSum() + ", postPaymentSum=" + this.getPostPaymentSum() + ", receiptRecipient=" + this.getReceiptRecipient() + ", receiptType=" + this.getReceiptType() + ", acceptedCashbackCard=" + this.getAcceptedCashbackCard() + ", sbpPayment=" + this.getSbpPayment() + ", cardPayment=" + this.getCardPayment() + ", cashIncome=" + this.getCashIncome() + ", extPaymentOperations=" + this.getExtPaymentOperations() + ")";
    }
}
