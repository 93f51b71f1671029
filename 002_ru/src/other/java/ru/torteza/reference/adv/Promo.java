/*
 * Describes one promotional offer as a Serializable, XML-bound record: its validity dates and time
 * bounds, weight, target services and codes, daily limit settings, payment conditions and prize
 * settings. Each field maps onto one XML attribute and is reached through a plain getter and
 * setter. No method here computes, checks or combines values. prizeType is an int that nothing
 * here restricts to the five class constants. The prize amount is split across a fixed int and a
 * double percentage.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the private fields, not the accessors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Promo")
public class Promo implements Serializable {
    static final long serialVersionUID = 1286502202271864338L;

    /**
     * Codes 0 to 2 match the prize constants in Bonus, while 3 and 4 exist only here. Because
     * prizeType is primitive, a record without that attribute reads as 0, which is PRIZE_PAYMENT.
     */
    public static final int PRIZE_PAYMENT = 0;
    public static final int PRIZE_GIFT    = 1;
    public static final int PRIZE_CBC      = 2;
    public static final int USSS_WITH_AMOUNT   = 3;
    public static final int USSS_WITHOUT_AMOUNT   = 4;

    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "begin")
    private Date begin;
    @XmlAttribute(name = "end")
    private Date end;
    @XmlAttribute(name = "w")
    private int weight;
    @XmlAttribute(name = "services")
    private String services;
    @XmlAttribute(name = "codes")
    private String codes;
    /**
     * Both limit fields default to 0 when their attributes are missing, and no code here
     * interprets dayLimitType.
     */
    @XmlAttribute(name = "dayLimit")
    private int dayLimit;
    @XmlAttribute(name = "dayLimitType")
    private int dayLimitType;
    @XmlAttribute(name = "tbegin")
    private Date timeBegin;
    @XmlAttribute(name = "tend")
    private Date timeEnd;
    /**
     * This appears in XML as "sum", while Java code uses paymentSum. The attribute names, not the
     * field names, define the wire format.
     */
    @XmlAttribute(name = "sum")
    private int paymentSum;
    @XmlAttribute(name = "clientPayment")
    private int clientPaymentNumber;
    /**
     * Defaults to false when the attribute is missing. Nothing here ties it to clientPaymentNumber
     * beyond the shared name.
     */
    @XmlAttribute(name = "clientPaymentCyclic")
    private boolean clientPaymentCyclic;
    /**
     * Bound to the "paymentNumber" attribute even though the field and its accessors are named
     * prizeProbability. XML producers must use "paymentNumber" to supply this value.
     */
    @XmlAttribute(name = "paymentNumber")
    private int prizeProbability;
    @XmlAttribute(name = "prizeType")
    private int prizeType;
    @XmlAttribute(name = "prizeFixed")
    private int prizeFixed;
    /**
     * A double, unlike the other numeric prize settings; a missing attribute reads as 0.0.
     */
    @XmlAttribute(name = "prizePercent")
    private double prizePercent;
    @XmlAttribute(name = "name")
    private String name;
    /**
     * A Short wrapper, so it stays null when the attribute is missing, while roundCents falls back
     * to false.
     */
    @XmlAttribute(name = "cbcService")
    private Short cbcService;
    @XmlAttribute(name = "roundCents")
    private boolean roundCents;

    /**
     * Returns the stored Date reference, so changes made through it reach this promo; the other
     * Date accessors behave the same way.
     */
    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public boolean isClientPaymentCyclic() {
        return clientPaymentCyclic;
    }

    public void setClientPaymentCyclic(boolean clientPaymentCyclic) {
        this.clientPaymentCyclic = clientPaymentCyclic;
    }

    public int getClientPaymentNumber() {
        return clientPaymentNumber;
    }

    public void setClientPaymentNumber(int clientPaymentNumber) {
        this.clientPaymentNumber = clientPaymentNumber;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public void setDayLimit(int dayLimit) {
        this.dayLimit = dayLimit;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrizeProbability() {
        return prizeProbability;
    }

    public void setPrizeProbability(int prizeProbability) {
        this.prizeProbability = prizeProbability;
    }

    public int getPaymentSum() {
        return paymentSum;
    }

    public void setPaymentSum(int paymentSum) {
        this.paymentSum = paymentSum;
    }

    public int getPrizeFixed() {
        return prizeFixed;
    }

    public void setPrizeFixed(int prizeFixed) {
        this.prizeFixed = prizeFixed;
    }

    public double getPrizePercent() {
        return prizePercent;
    }

    public void setPrizePercent(double prizePercent) {
        this.prizePercent = prizePercent;
    }

    public int getPrizeType() {
        return prizeType;
    }

    public void setPrizeType(int prizeType) {
        this.prizeType = prizeType;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public Date getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(Date timeBegin) {
        this.timeBegin = timeBegin;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getDayLimitType() {
        return dayLimitType;
    }

    public void setDayLimitType(int dayLimitType) {
        this.dayLimitType = dayLimitType;
    }

    public Short getCbcService() {
        return cbcService;
    }

    public void setCbcService(Short cbcService) {
        this.cbcService = cbcService;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRoundCents() {
        return roundCents;
    }

    public void setRoundCents(boolean roundCents) {
        this.roundCents = roundCents;
    }

    /**
     * Leaves out codes, dayLimitType, name, cbcService and roundCents, so log lines built from it
     * do not show those values.
     */
    @Override
    public String toString() {
        return "Promo{" +
                "id=" + id +
                ", begin=" + begin +
                ", end=" + end +
                ", weight=" + weight +
                ", services=" + services +
                ", dayLimit=" + dayLimit +
                ", timeBegin=" + timeBegin +
                ", timeEnd=" + timeEnd +
                ", paymentSum=" + paymentSum +
                ", clientPaymentNumber=" + clientPaymentNumber +
                ", clientPaymentCyclic=" + clientPaymentCyclic +
                ", prizeProbability=" + prizeProbability +
                ", prizeType=" + prizeType +
                ", prizeFixed=" + prizeFixed +
                ", prizePercent=" + prizePercent +
                '}';
    }
}
