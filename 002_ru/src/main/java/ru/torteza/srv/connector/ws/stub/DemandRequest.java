/*
 * JAXB wrapper sending an array of Demand objects as repeated demands elements of demandRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.oth.Demand;

/**
 * Request wrapper of service demands.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "demandRequest")
public class DemandRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept just as the caller passed it, so later edits to its elements change what
     * is sent.
     */
    @XmlElement(name = "demands")
    private Demand[] demands;

    public DemandRequest() {
    }

    public Demand[] getDemands() {
        return demands;
    }

    public void setDemands(Demand[] demands) {
        this.demands = demands;
    }

    @Override
    public String toString() {
        // A null array prints as null.
        return "DemandRequest{" + "demands=" + java.util.Arrays.toString(demands) + '}';
    }
}
