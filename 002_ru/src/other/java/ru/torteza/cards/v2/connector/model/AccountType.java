package ru.torteza.cards.v2.connector.model;

/**
 * Account kinds with fixed byte codes. All codes are multiples of 10 from 0 to 90, so each fits in
 * two decimal digits.
 */
public enum AccountType {

    NotSpecified              ((byte) 0),    /**< не определен */
    SavingsAccount            ((byte) 10),   /**< сберегательный счет */
    CheckingAccount           ((byte) 20),   /**< текущий банковский (чековый) счет */
    CreditCardAccount         ((byte) 30),   /**< кредитный счет карты */
    UniversalAccount          ((byte) 40),   /**< описывается идентификатором банка эмитента, типом карты, может трактоваться как универсальный счет, обозначать пластик non-domestic */
    LoansAccount              ((byte) 50),   /**< кредитный (заемный) счет */
    EnvelopeAccount           ((byte) 60),   /**< cчет типа "Конверт" (счет, на котором собраны разные клиентские активы и обязательства) */
    EscrowAccount             ((byte) 70),   /**< Для расчетов компании */
    MoneyMarketAccount        ((byte) 80),   /**< для депозитов */
    LoyaltyAccount            ((byte) 90);   /**< бонусный счет */


    private final byte code;

    AccountType(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return code;
    }

    /**
     * Zero-padded to two digits: NotSpecified gives "00", SavingsAccount gives "10".
     */
    public final String getStringCode() {
        return String.format("%02d", code);
    }

    /**
     * Prints the name and code, e.g. "LoansAccount(50)".
     */
    @Override
    public final String toString() {
        return name() + String.format("(%02d)", code);
    }
}
