/*
 * Carries an integer status and an optional array of PayerId values, mapped by JAXB field access
 * to an error attribute and one payer element per array entry.
 */
package ru.torteza.srv.api.communal;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayerResponse")
public class PayerResponse {
    /**
     * Named status values for error; nothing enforces that error holds one of them, and ERROR
     * jumps to 10 after TOO_MUCH at 2.
     */
    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = 1;
    public static final int TOO_MUCH = 2;
    public static final int ERROR = 10;

    @XmlAttribute(name = "error")
    private int error;
    @XmlElement(name = "payer")
    private PayerId[] payers;
    
    /**
     * Leaves error at 0, which equals SUCCESS, and payers null; JAXB needs a no-argument
     * constructor to unmarshal.
     */
    public PayerResponse() {}

    public PayerResponse(final int error) {
        this.error = error;
    }

    public PayerResponse(final int error, final PayerId[] payers) {
        this.error = error;
        this.payers = payers;
    }

    public int getError() {
        return error;
    }

    public void setError(final int error) {
        this.error = error;
    }

    public PayerId[] getPayers() {
        return payers;
    }

    public void setPayers(final PayerId[] payers) {
        this.payers = payers;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an unset array, so payers=null appears instead of an
        // exception.
        return new StringBuilder("PayerResponse{")
                .append("error=").append(error)
                .append(",payers=").append(Arrays.toString(payers))
                .append('}').toString();
    }

}
