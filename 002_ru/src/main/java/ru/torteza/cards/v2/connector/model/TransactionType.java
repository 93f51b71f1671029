/*
 * Transaction categories, paired with a processing code in operation descriptors.
 */
package ru.torteza.cards.v2.connector.model;

public enum TransactionType {
    Cash,
    Goods,
    Services,
    Cashback,
    PurchaseWithCashback,
    Inquiry,
    Transfer,
    Payment,
    Administrative,
    CashDeposit
}
