/*
 * Activation outcomes, each paired with a numeric code from 0 for Ok to 8 for ErrPermit; the XML
 * uses the names, not the codes.
 */
package ru.torteza.srv.api.cbc;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum  ActivationResultType {
    Ok(0),
    NotExist(1),
    Empty(2),
    ErrBalance(3),
    ErrSum(4),
    ErrLocked(5),
    ErrDealer(6),
    ErrNetwork(7),
    ErrPermit(8)
    ;
    private int code;

    private ActivationResultType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }    
}
