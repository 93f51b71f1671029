/*
 * Bundles a Service, its Commission, a flag bit set, an optional Meter and a purchase Sum, mapped
 * by JAXB field access with flags as an attribute and the rest as child elements. Two further
 * values sit outside that explicit mapping: an active switch marked XmlTransient and a
 * string-to-string form map. There is no logic beyond accessors and a toString that prints all
 * seven fields.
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
     * Distinct bits, so both can be set together: flags of 3 carries both, and a test such as
     * (flags & FLAG_ALLOW_EDIT_SUM) != 0 reads one without disturbing the other.
     */
    public static final int FLAG_INDIVIDUAL_DOCUMENT = 0x01;
    public static final int FLAG_ALLOW_EDIT_SUM = 0x02;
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
     * Never written to or read from XML, so an unmarshalled descriptor always starts with active
     * false.
     */
    @XmlTransient
    private boolean active;
    /**
     * Starts as an empty HashMap so getForm is non-null on a new instance; getForm hands out this
     * same map, so a caller's edits change the descriptor, and setForm(null) makes getForm return
     * null.
     */
    private Map<String, String> form = new HashMap<>();

    public ServiceDescriptor() {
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

    public void setSumPurchase(Sum pricePurchase) {
        this.sumPurchase = pricePurchase;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(final Map<String, String> form) {
        this.form = form;
    }

    @Override
    public String toString() {
        return new StringBuilder("ServiceDescriptor[")
                .append("service=").append(service)
                .append(",commission=").append(commission)
                .append(",flags=").append(flags)
                .append(",meter=").append(meter)
                .append(",sumPurchase=").append(sumPurchase)
                .append(", active=").append(active)
                .append(", form=").append(form)
                .append(']').toString();
    }
    
}
