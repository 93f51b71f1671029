/*
 * Describes one bonus offer as a Serializable record whose fields map onto XML attributes, with a
 * plain getter and setter for each. The validity dates, weight, service and code strings and prize
 * settings are stored exactly as given. Nothing here checks ranges or that begin comes before end.
 * The prize kind is a plain int, and nothing here restricts it to the class's prize constants.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the private fields directly, so the getters and setters
 * play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bonus")
public class Bonus implements Serializable {
    static final long serialVersionUID = 1286502202271864338L;

    /**
     * These are the values for prizeType. Because prizeType is a primitive, an XML record without
     * that attribute yields 0, which is the same as PRIZE_PAYMENT.
     */
    public static final int PRIZE_PAYMENT = 0;
    public static final int PRIZE_GIFT    = 1;
    public static final int PRIZE_CBC     = 2;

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
    @XmlAttribute(name = "tbegin")
    private Date timeBegin;
    @XmlAttribute(name = "tend")
    private Date timeEnd;
    @XmlAttribute(name = "prizeType")
    private int prizeType;
    @XmlAttribute(name = "bonusCost")
    private int bonusCost;
    @XmlAttribute(name = "name")
    private String name;
    /**
     * This is a wrapper type, so a missing attribute leaves null here. The primitive int and
     * boolean fields instead fall back to 0 or false.
     */
    @XmlAttribute(name = "cbcService")
    private Short cbcService;
    @XmlAttribute(name = "roundCents")
    private boolean roundCents;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this bonus; the other
     * Date accessors share references the same way.
     */
    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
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

    public int getPrizeType() {
        return prizeType;
    }

    public void setPrizeType(int prizeType) {
        this.prizeType = prizeType;
    }

    public int getBonusCost() {
        return bonusCost;
    }

    public void setBonusCost(int bonusCost) {
        this.bonusCost = bonusCost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Short getCbcService() {
        return cbcService;
    }

    public void setCbcService(Short cbcService) {
        this.cbcService = cbcService;
    }

    public boolean isRoundCents() {
        return roundCents;
    }

    public void setRoundCents(boolean roundCents) {
        this.roundCents = roundCents;
    }
}
