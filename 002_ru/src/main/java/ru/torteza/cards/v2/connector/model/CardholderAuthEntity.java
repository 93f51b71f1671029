package ru.torteza.cards.v2.connector.model;

/**
 * объект (entity) аутентификации держателя карты
 *
 */
public enum CardholderAuthEntity {

    /**
     * No code values are attached here; name and declaration order identify each constant, so
     * reordering changes ordinals.
     */
    CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION,                   /**< no authentication */
    CARDHOLDER_AUTH_ENTITY_ICC,                                 /**< ICC */
    CARDHOLDER_AUTH_ENTITY_ONLINE,                              /**< online */
    CARDHOLDER_AUTH_ENTITY_SIGNATURE,                           /**< signature */
    CARDHOLDER_AUTH_ENTITY_OTHER,                               /**< other */
    CARDHOLDER_AUTH_ENTITY_UNKNOWN;                             /**< unknown */

}
