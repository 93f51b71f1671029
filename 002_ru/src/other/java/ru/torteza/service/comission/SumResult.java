/*
 * Carries the outcome of a payment sum calculation: the amount after commission, the amount for
 * the provider, the commission, change, the cash and cashless parts of the income, the provider
 * fee, a commission service amount and a distributed amount. It is bound by JAXB and serializable.
 * getIncome is its only derived value and adds the cash and cashless parts.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SumResult", namespace = "http://vendor.example")
public class SumResult implements Serializable {

    static final long serialVersionUID = 7926285855233239633L;

    @XmlElement(name="out")
    private Sum out; //Сумма после расчёта с комиссионером
    @XmlElement(name="outProv")
    private Sum outProv; //Сумма для провайдера
    @XmlElement(name="comm")
    private Sum commission;//комиссия НЕ ВКЛЮЧАЯ сбор ПУ
    @XmlElement(name="change")
    private Sum change;
    @XmlElement(name="cash")
    private Sum cash; //Сумма наличными из выданной
    @XmlElement(name="cashLess")
    private Sum cashLess; //Сумма безналом из выданной
    @XmlElement(name="providerFee")
    private FeeSum providerFee; //Стоимость услуги платёжного комиссионера
    @XmlElement(name="commService")
    private Sum commService;
    @XmlElement(name="distributed")
    private Sum distributed;

    public SumResult(){}

    /**
     * Here the order starts with cash and cashLess; distributed stays null.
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
     * Takes out first and cash fifth, a different order from the eight-argument constructor it
     * delegates to, so positional calls must match the constructor chosen. This constructor also
     * sets distributed.
     */
    public SumResult(Sum out, Sum outProv, Sum commission, Sum change, Sum cash, Sum cashLess, FeeSum providerFee, Sum commService,
                     Sum distributed) {
        this(cash, cashLess, out, outProv, commission, change, providerFee, commService);
        this.distributed = distributed;
    }

    /**
     * Copies the references, so both results share the same Sum and FeeSum objects; a later setter
     * call on one replaces only that result's own field.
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
        return change;
    }

    public void setChange(Sum change) {
        this.change = change;
    }

    public Sum getOutProv() {
        return outProv;
    }

    public void setOutProv(Sum outProv) {
        this.outProv = outProv;
    }

    public Sum getCommission() {
        return commission;
    }

    public void setCommission(Sum commission) {
        this.commission = commission;
    }

    public Sum getOut() {
        return out;
    }

    public void setOut(Sum out) {
        this.out = out;
    }

    public Sum getCash() {
        return cash;
    }

    public void setCash(Sum cash) {
        this.cash = cash;
    }

    public Sum getCashLess() {
        return cashLess;
    }

    public void setCashLess(Sum cashLess) {
        this.cashLess = cashLess;
    }

    public Sum getIncome() {
        // A null part is replaced by new Sum(0) before adding. For example, with cash set and
        // cashLess null, it returns cash.add(new Sum(0)).
        return (cash!=null?cash:new Sum(0)).add((cashLess!=null?cashLess:new Sum(0)));
    }

    public FeeSum getProviderFee() {
        return providerFee;
    }

    public void setProviderFee(FeeSum providerFee) {
        this.providerFee = providerFee;
    }

    public Sum getCommService() {
        return commService;
    }

    public void setCommService(Sum commService) {
        this.commService = commService;
    }

    public Sum getDistributed() {
        return distributed;
    }

    public void setDistributed(Sum distributed) {
        this.distributed = distributed;
    }

    @Override
    public String toString() {
        return "SumResult{" +
                "out=" + out +
                ", outProv=" + outProv +
                ", commission=" + commission +
                ", change=" + change +
                ", cash=" + cash +
                ", cashLess=" + cashLess +
                ", providerFee=" + providerFee +
                ", commService=" + commService +
                ", distributed=" + distributed +
                '}';
    }
}
