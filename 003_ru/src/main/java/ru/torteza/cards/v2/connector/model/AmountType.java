/*
 * Enumerates kinds of amount, each with a byte code, and maps codes back to constants through
 * valueOf(byte).
 */
package ru.torteza.cards.v2.connector.model;

public enum AmountType {

    ClearedBalance(1),

    CurrentAccountAvailableBalance(2),

    AvailableCreditLimit(3),

    ClearedBalanceAfter(11),

    CurrentAccountAvailableBalanceAfter(12),

    AvailableCreditLimitAfter(13),

    TotalAmountDue(41),

    MinimumAmountDue(42),

    ExceedLimit(50),

    OwnFundsBalance(51),

    AvailExceedLimit(52),

    MemberProvidedFee(56),

    TotalTransactionAmount(57),

    IssuerFeeAmount(58),

    VirtualCardLimit(60),

    TaxAmount1(70),

    TaxAmount2(71),

    PreAuthorizationHoldAmount(90);

    private final byte code;

    /**
     * Codes are narrowed to byte; the largest, 90, still fits.
     */
    private AmountType(int amounttype) {
        code = (byte) amounttype;
    }

    public final byte getCode() {
        return code;
    }

    /**
     * Scans values() in order; an unlisted code such as 4 yields null rather than an exception, so
     * callers have to check the result before using it.
     */
    public static AmountType valueOf(byte c) {
        for (AmountType t : values())
            if (t.getCode() == c)
                return t;
        return null;
    }
}
