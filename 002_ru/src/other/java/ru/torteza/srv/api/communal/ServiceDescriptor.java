/*
 * Bundles a service with its commission, flag bits, an optional meter and a purchase sum for XML
 * transfer. It also carries an active flag and a string form that are handled apart from these.
 */
package ru.torteza.srv.api.communal;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceDescriptor")
public class ServiceDescriptor {

    /**
     * These are distinct powers of two, so they combine in flags by bitwise OR; a flags value of 3
     * carries both.
     */
    public final static int FLAG_INDIVIDUAL_DOCUMENT = 1;
    public final static int FLAG_ALLOW_EDIT_SUM = 2;

    @XmlElement(name = "service")
    private Service service;
    @XmlElement(name = "commission")
    private Commission commission;
    @XmlAttribute(name = "flags")
    private int flags;
    @XmlElement(name = "meter")
    private Meter meter;
    @XmlElement(name = "sumPurchase")
    private Sum sumPurchase;
    /**
     * Marked transient for JAXB, so it is never written, and it reads false after unmarshalling
     * until setActive is called.
     */
    @XmlTransient
    private boolean active;
    /**
     * Uses the same Map type as the form that CommunalInterface.getPayerId takes. The constructor
     * starts it as an empty HashMap, so getForm returns non-null until setForm passes null.
     */
    private Map<String, String> form;

    public ServiceDescriptor() {
        form = new HashMap<String, String>();
    }

    public Commission getCommission() {
        return commission;
    }

    public void setCommission(Commission commission) {
        this.commission = commission;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public Meter getMeter() {
        return meter;
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public Sum getSumPurchase() {
        return sumPurchase;
    }

    public void setSumPurchase(Sum sumPurchase) {
        this.sumPurchase = sumPurchase;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the live map, so entries that callers put into it land in this descriptor.
     */
    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    @Override
    public String toString() {
        return "ServiceDescriptor[service=" + service
                + ",commission=" + commission
                + ",flags=" + flags
                + ",meter=" + meter
                + ",sumPurchase=" + sumPurchase
                + ", active=" + active
                + ", form=" + form + ']';
    }
}
