package ru.torteza.cards.v2.connector.model;

/**
 * возможность аутентификации держателя карты
 *
 */
public enum CardholderAuthCapability {

    /**
     * Constants carry no code field; name and declaration order are their only identity, so
     * reordering shifts ordinals.
     */
    CARDHOLDER_AUTH_CAPABILITY_NO_ELECTRONIC_AUTH_OR_SIGNATURE,  /**< no electronic authentication or signature */
    CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE,              /**< PIN verify possible */
    CARDHOLDER_AUTH_CAPABILITY_ELECTRONIC_SIGNATURE_ANALYSIS,    /**< electronic signature analysis */
    CARDHOLDER_AUTH_CAPABILITY_PINPAD_DAMAGED,                   /**< пин-пад сломан */
    CARDHOLDER_AUTH_CAPABILITY_UNKNOWN;                          /**< unknown */

}
