/*
 * Fixed set of amount kinds, each carrying a one-byte numeric code that getCode returns. The codes
 * are not contiguous and no lookup from code back to constant is defined here, so the ordinal and
 * the code must not be confused.
 */
package ru.torteza.cards.v2.connector.model;

public enum AmountType {
    ClearedBalance                       ((byte) 1),  /**<  Clear balance. Доступно */
    CurrentAccountAvailableBalance       ((byte) 2),
    AvailableCreditLimit                 ((byte) 3),
    /**
     * The "After" kinds use the base kind's code plus ten: 1 to 11, 2 to 12, 3 to 13.
     */
    ClearedBalanceAfter                  ((byte) 11),
    CurrentAccountAvailableBalanceAfter  ((byte) 12),
    AvailableCreditLimitAfter            ((byte) 13),

    TotalAmountDue                       ((byte) 41),
    MinimumAmountDue                     ((byte) 42),
    ExceedLimit                          ((byte) 50),
    OwnFundsBalance                      ((byte) 51),
    AvailExceedLimit                     ((byte) 52),
    MemberProvidedFee                    ((byte) 56),
    TotalTransactionAmount               ((byte) 57),
    IssuerFeeAmount                      ((byte) 58),
    VirtualCardLimit                     ((byte) 60),
    TaxAmount1                           ((byte) 70),
    TaxAmount2                           ((byte) 71),
    PreAuthorizationHoldAmount           ((byte) 90);

    private final byte code;

    AmountType(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return code;
    }
}
