/*
 * Holds one promotion's rules as a JAXB-bound bean filled from the attributes of a Promo element:
 * a begin and end Date pair plus a second tbegin and tend pair, a weight, service and code lists
 * as raw strings, a daily limit, payment counts and the prize description. Getters and setters
 * only copy values, with no validation, so combinations such as begin after end or a percent above
 * 100 are kept as given. Primitive fields read 0 or false when their attribute is missing, while
 * cbcService, being a Short, stays null.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * XML binding for promo info.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Promo")
public class Promo implements Serializable {

    /**
     * Carries the same value as Banner's serialVersionUID; each number only has to stay fixed for
     * its own class's stored streams.
     */
    static final long serialVersionUID = 1286502202271864338L;

    /**
     * Int codes 0, 1 and 2 for the PRIZE_ kinds; prizeType is a plain int, and nothing in this
     * class limits it to these values.
     */
    public static final int PRIZE_PAYMENT = 0;

    public static final int PRIZE_GIFT = 1;
    
    public static final int PRIZE_CBC = 2;
    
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

    /**
     * Kept as the raw string received; splitting it into individual codes is not done here, the
     * same as for services.
     */
    @XmlAttribute(name = "codes")
    private String codes;

    @XmlAttribute(name = "dayLimit")
    private int dayLimit;

    /**
     * A separate int from dayLimit, stored as given and left out of toString.
     */
    @XmlAttribute(name = "dayLimitType")
    private int dayLimitType;
    
    /**
     * A second Date pair alongside begin and end; both pairs are stored without any check between
     * them.
     */
    @XmlAttribute(name = "tbegin")
    private Date timeBegin;

    @XmlAttribute(name = "tend")
    private Date timeEnd;

    @XmlAttribute(name = "sum")
    private int paymentSum;

    @XmlAttribute(name = "clientPayment")
    private int clientPaymentNumber;

    @XmlAttribute(name = "clientPaymentCyclic")
    private boolean clientPaymentCyclic;

    /**
     * Bound to the XML attribute paymentNumber, not prizeProbability, so XML producers must write
     * paymentNumber to set this field.
     */
    @XmlAttribute(name = "paymentNumber")
    private int prizeProbability;

    @XmlAttribute(name = "prizeType")
    private int prizeType;

    @XmlAttribute(name = "prizeFixed")
    private int prizeFixed;

    /**
     * A double, so fractional percents such as 2.5 are kept as parsed; roundCents is a separate
     * flag, and no rounding happens in this class.
     */
    @XmlAttribute(name = "prizePercent")
    private double prizePercent;
    
    @XmlAttribute(name = "name")
    private String name;
    
    /**
     * Short rather than short, so a promo without a cbcService attribute has null here instead of
     * 0.
     */
    @XmlAttribute(name = "cbcService")
    private Short cbcService;

    @XmlAttribute(name = "roundCents")
    private boolean roundCents;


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

    @Override
    public String toString() {
        // Prints fields by Java name but leaves out codes, dayLimitType, name, cbcService and
        // roundCents, so logged output does not show them.
        return "Promo{" + "id=" + id + ", begin=" + begin + ", end=" + end + ", weight=" + weight
                + ", services=" + services + ", dayLimit=" + dayLimit + ", timeBegin=" + timeBegin
                + ", timeEnd=" + timeEnd + ", paymentSum=" + paymentSum + ", clientPaymentNumber=" + clientPaymentNumber
                + ", clientPaymentCyclic=" + clientPaymentCyclic + ", prizeProbability=" + prizeProbability
                + ", prizeType=" + prizeType + ", prizeFixed=" + prizeFixed + ", prizePercent=" + prizePercent + '}';
    }

}
