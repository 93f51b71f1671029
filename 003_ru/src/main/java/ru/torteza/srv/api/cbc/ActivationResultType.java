/*
 * Outcomes of activating a cash-back card pin. In XML each constant appears under its own name,
 * and in code it carries a numeric code from 0 to 8 in declaration order.
 */
package ru.torteza.srv.api.cbc;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 *
 * Результаты активации пин-кода кэш-бэк карты.
 */
@XmlEnum
public enum ActivationResultType {

    @XmlEnumValue("Ok")
    Ok(0),
    @XmlEnumValue("NotExist")
    NotExist(1),
    @XmlEnumValue("Empty")
    Empty(2),
    @XmlEnumValue("ErrBalance")
    ErrBalance(3),
    @XmlEnumValue("ErrSum")
    ErrSum(4),
    @XmlEnumValue("ErrLocked")
    ErrLocked(5),
    @XmlEnumValue("ErrDealer")
    ErrDealer(6),
    @XmlEnumValue("ErrNetwork")
    ErrNetwork(7),
    @XmlEnumValue("ErrPermit")
    ErrPermit(8);

    /**
     * Numeric form of the outcome, e.g. Ok is 0 and ErrLocked is 5.
     */
    private int code;

    ActivationResultType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
