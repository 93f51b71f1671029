/*
 * Carries the nine amount fields of one calculation as a serializable JAXB type bound by field in
 * its own namespace: eight are Sum and providerFee is a FeeSum. It is filled through the
 * constructors or setters and read through getters, and getIncome combines the cash and cashLess
 * fields. Every field may be null.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SumResult", namespace = "http://payments.example")

public class SumResult implements Serializable {

    static final long serialVersionUID = 7926285855233239633L;

    /**
     * Element names differ from field names in places, commission being written as comm; renaming
     * a field leaves the XML unchanged, while changing the name attribute changes it.
     */
    @XmlElement(name = "out")
    private Sum out;

    @XmlElement(name = "outProv")
    private Sum outProv;

    @XmlElement(name = "comm")
    private Sum commission;

    @XmlElement(name = "change")
    private Sum change;

    @XmlElement(name = "cash")
    private Sum cash;

    @XmlElement(name = "cashLess")
    private Sum cashLess;

    @XmlElement(name = "providerFee")
    private FeeSum providerFee;

    @XmlElement(name = "commService")
    private Sum commService;

    @XmlElement(name = "distributed")
    private Sum distributed;

    /**
     * No-argument constructor that JAXB needs to create an instance before filling its fields
     * while unmarshalling.
     */
    public SumResult() {
    }

    /**
     * Takes cash and cashLess first; distributed is left null.
     */
    public SumResult(Sum cash, Sum cashLess, Sum out, Sum outProv, Sum commission, Sum change, FeeSum providerFee, Sum commService) {
        this.cash = cash;
        this.cashLess = cashLess;
        this.out = out;
        this.outProv = outProv;
        this.commission = commission;
        this.change = change;
        this.providerFee = providerFee;
        this.commService = commService;
    }

    /**
     * Passes its first eight arguments, in the order received, to the eight-argument constructor,
     * whose parameter order decides the field each one lands in; distributed is then set.
     */
    public SumResult(Sum out, Sum outProv, Sum commission, Sum change, Sum cash, Sum cashLess, FeeSum providerFee, Sum commService, Sum distributed) {
        this(out, outProv, commission, change, cash, cashLess, providerFee, commService);
        this.distributed = distributed;
    }

    /**
     * Copies references, not values, so the copy and oth share the same Sum and FeeSum objects.
     */
    public SumResult(SumResult oth) {
        this.cash = oth.cash;
        this.cashLess = oth.cashLess;
        this.out = oth.out;
        this.outProv = oth.outProv;
        this.commission = oth.commission;
        this.change = oth.change;
        this.providerFee = oth.providerFee;
        this.commService = oth.commService;
        this.distributed = oth.distributed;
    }

    public Sum getChange() {
        return this.change;
    }

    public void setChange(Sum change) {
        this.change = change;
    }

    public Sum getOutProv() {
        return this.outProv;
    }

    public void setOutProv(Sum outProv) {
        this.outProv = outProv;
    }

    public Sum getCommission() {
        return this.commission;
    }

    public void setCommission(Sum commission) {
        this.commission = commission;
    }

    public Sum getOut() {
        return this.out;
    }

    public void setOut(Sum out) {
        this.out = out;
    }

    public Sum getCash() {
        return this.cash;
    }

    public void setCash(Sum cash) {
        this.cash = cash;
    }

    public Sum getCashLess() {
        return this.cashLess;
    }

    public void setCashLess(Sum cashLess) {
        this.cashLess = cashLess;
    }

    /**
     * Treats a null cash or cashLess as new Sum(0) and returns cash.add(cashLess); for example
     * cash 100 with cashLess null gives 100 plus 0, and both null give the sum of two zeros.
     */
    public Sum getIncome() {
        return (this.cash != null ? this.cash : new Sum(0)).add(this.cashLess != null ? this.cashLess : new Sum(0));
    }

    public FeeSum getProviderFee() {
        return this.providerFee;
    }

    public void setProviderFee(FeeSum providerFee) {
        this.providerFee = providerFee;
    }

    public Sum getCommService() {
        return this.commService;
    }

    public void setCommService(Sum commService) {
        this.commService = commService;
    }

    public Sum getDistributed() {
        return this.distributed;
    }

    public void setDistributed(Sum distributed) {
        this.distributed = distributed;
    }

    @Override
    public String toString() {
        return "SumResult{out=" + this.out + ", outProv=" + this.outProv + ", commission=" + this.commission + ", change=" + this.change + ", cash=" + this.cash + ", cashLess=" + this.cashLess + ", providerFee=" + this.providerFee + ", commService=" + this.commService + ", distributed=" + this.distributed + '}';
    }
}
