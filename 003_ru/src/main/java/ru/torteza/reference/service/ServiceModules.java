/*
 * Names the module a service uses at each of six stages (payment, payout, print, present, process
 * and ending). JAXB maps each one from its field to a string XML attribute. The copy constructor
 * makes a new object that starts with the same six values. After that, each object can be changed
 * through its setters on its own.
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

    public ServiceModules() {
    }
    
    /**
     * Strings cannot be changed, so copying the references is enough to make the two objects
     * independent. A null argument throws a NullPointerException on the first field read.
     */
    public ServiceModules(ServiceModules sm) {
        this.payment = sm.payment;
        this.payout = sm.payout;
        this.print = sm.print;
        this.present = sm.present;
        this.process = sm.process;
        this.ending = sm.ending;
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
        // Lists all six fields, printing null for any attribute that was absent in the XML.
        return "ServiceModules{" + "payment=" + payment + ", payout=" + payout + ", print=" + print + ", present=" + present + ", process=" + process + ", ending=" + ending + '}';
    }
}
