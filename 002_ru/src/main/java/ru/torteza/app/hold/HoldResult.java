/*
 * Outcomes of a hold operation; JAXB's @XmlEnum maps each constant by its name.
 */
package ru.torteza.app.hold;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum HoldResult {
    AUTH_SUCCESS,
    CAPTURE_SUCCESS,
    AUTH_BEFORE,
    CAPTURED_BEFORE,
    REDIRECT,
    INSUFFICIENT_BALANCE,
    ERROR,
    UNKNOWN;
}
