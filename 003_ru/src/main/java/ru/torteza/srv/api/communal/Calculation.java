/*
 * Wraps a single ServiceGroup, read by JAXB from the "serviceGroup" element, as the root of a
 * payer's grouped charges; nested groups and services are reached through it.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The communal charges of a payer, grouped by service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Calculation")
public class Calculation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the element is absent.
     */
    @XmlElement(name = "serviceGroup")
    private ServiceGroup serviceGroup;

    public Calculation() {
    }

    public ServiceGroup getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(ServiceGroup serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    @Override
    public String toString() {
        return "Calculation{" + "serviceGroup=" + serviceGroup + '}';
    }
}
