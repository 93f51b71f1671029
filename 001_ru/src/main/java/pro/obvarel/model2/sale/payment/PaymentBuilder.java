/*
 * Collects the parts of one sale payment and turns them into a PaymentDto. The constructor you
 * choose fixes the payment type code and stores the matching payment source: SBP, card result or
 * cash income. The no-argument constructor stores no source. Chained setters then add sums, an
 * external transaction id, the receipt type and external payment operations. build() can be called
 * at any point, and any field never set goes into the DTO as 0 or null.
 */
package pro.obvarel.model2.sale.payment;

import java.util.List;

import pro.obvarel.model2.sale.payment.cash.AcceptedCashbackCardDto;
import pro.obvarel.model2.sale.payment.cash.CashIncomeDto;
import pro.obvarel.model2.sale.payment.ext.ExtPaymentOperationsDto;
import pro.obvarel.model2.sale.payment.sbp.SbpPaymentDto;

import ru.ralriro.model.hardware.CardPaymentResult;

public class PaymentBuilder {
    // Код типа оплаты, задаётся конструктором и передаётся в PaymentDto
    private final int paymentType;
    private SbpPaymentDto sbpPayment;
    private CardPaymentResult cardPayment;
    private CashIncomeDto cashIncome;
    private long sumPayment;
    private long sumWriteOff;
    private String extTxnId;
    private AcceptedCashbackCardDto acceptedCashbackCard;
    private ExtPaymentOperationsDto extPaymentOperations;
    private int receiptType = 0;

    public PaymentBuilder() {
        // With no payment source the type code is 100, and sbpPayment, cardPayment and cashIncome
        // all stay null in the built DTO.
        paymentType = 100;
    }

    public PaymentBuilder(SbpPaymentDto sbpPayment) {
        // Each source constructor rejects null up front, so a builder with a source type code
        // always holds its matching source object.
        if (sbpPayment == null)
            throw new IllegalArgumentException("SbpPaymentDto is null");
        paymentType = 1;
        this.sbpPayment = sbpPayment;
    }

    public PaymentBuilder(CardPaymentResult cardPayment) {
        if (cardPayment == null)
            throw new IllegalArgumentException("CardPaymentResult is null");
        paymentType = 0;
        this.cardPayment = cardPayment;
    }

    public PaymentBuilder(CashIncomeDto cashIncome) {
        if (cashIncome == null)
            throw new IllegalArgumentException("CashIncomeDto is null");
        paymentType = 3;
        this.cashIncome = cashIncome;
    }

    public PaymentBuilder setSumPayment(long sumPayment) {
        // Zero is accepted and only negative values throw. For example, setSumPayment(-1) fails
        // while setSumPayment(0) leaves the field at 0.
        if (sumPayment < 0L)
            throw new IllegalArgumentException("Wrong sum: " + sumPayment);
        this.sumPayment = sumPayment;
        return this;
    }

    public PaymentBuilder setSumWriteOff(long sumWriteOff) {
        // Same rule as the payment sum: zero passes and only a negative write-off amount throws.
        if (sumWriteOff < 0L)
            throw new IllegalArgumentException("Wrong sum: " + sumWriteOff);
        this.sumWriteOff = sumWriteOff;
        return this;
    }

    public PaymentBuilder setExtTxnId(String extTxnId) {
        this.extTxnId = extTxnId;
        return this;
    }

    /**
     * Установить тип печатаемого чека. Значение по умолчанию 0.
     *
     * @param receiptType - 0 или 1
     */
    public PaymentBuilder setReceiptType(int receiptType) {
        // The int is boxed and looked up in List.of(0, 1). So setReceiptType(2) throws, and the
        // field keeps whatever value it had before.
        if (!List.of(0, 1).contains(receiptType)) {
            throw new IllegalArgumentException("Field 'receiptType' must be in [0,1]");
        }
        this.receiptType = receiptType;
        return this;
    }

    public PaymentBuilder setExtPaymentOperations(ExtPaymentOperationsDto extPaymentOperations) {
        // Once a non-null value is stored, any later call throws, so the first non-null operations
        // object is the one build() passes on.
        if (this.extPaymentOperations != null)
            throw new IllegalArgumentException("ExtPaymentOperationsDto already exist");
        this.extPaymentOperations = extPaymentOperations;
        return this;
    }

    public PaymentDto build() {
        // Argument order must match the PaymentDto constructor, because several neighbouring
        // parameters share a type and would not be caught if swapped.
        return new PaymentDto(
                paymentType, sumPayment, sumWriteOff, extTxnId, receiptType,
                acceptedCashbackCard, cardPayment, sbpPayment, cashIncome, extPaymentOperations
        );
    }
}
