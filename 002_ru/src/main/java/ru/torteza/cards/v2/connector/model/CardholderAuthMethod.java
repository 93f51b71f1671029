package ru.torteza.cards.v2.connector.model;

/**
 * метод аутентификации держателя карты
 *
 */
public enum CardholderAuthMethod {

    /**
     * Values have no explicit code; only name and position identify them, so inserting or moving
     * constants shifts ordinals.
     */
    CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED,               /**< not authenticated */
    CARDHOLDER_AUTH_METHOD_PIN_VERIFY,                      /**< PIN verify */
    CARDHOLDER_AUTH_METHOD_ELECTRONIC_SIGNATURE_ANALYSIS,   /**< electronic signature analysis */
    CARDHOLDER_AUTH_METHOD_MANUAL_SIGNATURE,                /**< manual signature */
    CARDHOLDER_AUTH_METHOD_OTHER_MANUAL,                    /**< other, manual */
    CARDHOLDER_AUTH_METHOD_UNKNOWN;                         /**< unknown */

}
