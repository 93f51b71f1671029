/*
 * Answers a payer lookup with an integer error code and a PayerId array. Its entries are the type
 * that CommunalInterface.getCalculations accepts.
 */
package ru.torteza.srv.api.communal;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="PayerResponse")
public class PayerResponse {

    /**
     * Codes for the error field. A response built by the no-arg constructor, or unmarshalled
     * without an error attribute, keeps 0 and so reads as SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = 1;
    public static final int TOO_MUCH = 2;
    public static final int ERROR = 10;

    @XmlAttribute(name="error")
    private int error;

    @XmlElement(name="payer")
    private PayerId[] payers;

    public PayerResponse() {}
    /**
     * Leaves payers null, so toString prints payers=null through Arrays.toString.
     */
    public PayerResponse(int error) {                
        this.error = error;
    }

    public PayerResponse(int error, PayerId[] payers) {
        this.error = error;
        this.payers = payers;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public PayerId[] getPayers() {
        return payers;
    }

    public void setPayers(PayerId[] payers) {
        this.payers = payers;
    }

    @Override
    public String toString() {
        return "PayerResponse{" + "error=" + error + ",payers=" + Arrays.toString(payers) + '}';
    }
}
