/*
 * Outcome codes carried by connector results; the payload-bearing result constructors set OK.
 */
package ru.torteza.cards.v2.connector.model;

public enum ServerConnectorError {
    OK,
    ERROR_COMMON,
    ERROR_CAPTURE_CARD,
    ERROR_WRONG_PIN,
    ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED,
    ERROR_IO,
    ERROR_INSUFFICIENT_FUNDS,
}
