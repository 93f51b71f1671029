/*
 * Groups six string settings named payment, payout, print, present, process and ending, each read
 * from and written to an XML attribute of the same name. Each has a getter and a setter. The copy
 * constructor lets a caller take a separate copy and change it without touching the source.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceModules")
public class ServiceModules implements Serializable {

    private static final long serialVersionUID = 6392361552650927335L;

    @XmlAttribute(name = "payment")
    private String payment;

    @XmlAttribute(name = "payout")
    private String payout;

    @XmlAttribute(name = "print")
    private String print;

    @XmlAttribute(name = "present")
    private String present;

    @XmlAttribute(name = "process")
    private String process;

    @XmlAttribute(name = "ending")
    private String ending;

    /**
     * Used by JAXB, which creates the object this way and then fills the fields from attributes;
     * all six start as null.
     */
    public ServiceModules() {
    }

    /**
     * Copies all six fields from sm, which must not be null. Because strings are immutable, later
     * setter calls on either object do not affect the other. A new field must be added here and in
     * toString, or copies will silently lose it.
     */
    public ServiceModules(ServiceModules sm) {
        payment = sm.payment;
        payout = sm.payout;
        print = sm.print;
        present = sm.present;
        process = sm.process;
        ending = sm.ending;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getPayout() {
        return payout;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public String getPrint() {
        return print;
    }

    public void setPrint(String print) {
        this.print = print;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getEnding() {
        return ending;
    }

    public void setEnding(String ending) {
        this.ending = ending;
    }

    @Override
    public String toString() {
        return "ServiceModules{" +
                "payment=" + payment +
                ", payout=" + payout +
                ", print=" + print +
                ", present=" + present +
                ", process=" + process +
                ", ending=" + ending +
                '}';
    }
}
