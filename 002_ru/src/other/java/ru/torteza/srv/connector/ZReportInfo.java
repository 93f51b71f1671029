/*
 * Serializable JAXB data holder for a Z report summary: register totals, the register identity,
 * the report date and a list of ZReportDetail transaction lines. Fields are bound directly as XML
 * attributes, except details, which is written as detail elements inside a single details element.
 * The copy constructor gives a new report with its own Date, list and map, but it shares the
 * ZReportDetail objects with the source. Getters and setters pass references through unchanged.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportInfo")
public class ZReportInfo implements Serializable {

    /**
     * Java serialization checks this value when reading a stream, so it must stay the same for
     * data written earlier to stay readable.
     */
    static final long serialVersionUID = 9189800779114115224L;

    @XmlAttribute(name = "regSum")
    private long regSum;

    @XmlAttribute(name = "cashSum")
    private long cashSum;

    @XmlAttribute(name = "saleCount")
    private long saleCount;

    @XmlAttribute(name = "inkass")
    private long inkass;

    @XmlAttribute(name = "revenue")
    private long revenue;

    @XmlAttribute(name = "total")
    private long total;

    @XmlAttribute(name = "date")
    private Date date;

    @XmlAttribute(name = "kkmSerial")
    private String kkmSerial;

    @XmlAttribute(name = "doc")
    private long doc;

    @XmlAttribute(name = "kkmId")
    private String kkmId;

    /**
     * Each entry becomes a detail element inside one details wrapper, and a null list writes no
     * wrapper at all.
     */
    @XmlElementWrapper(name = "details")
    @XmlElement(name = "detail")
    private List<ZReportDetail> details;

    /**
     * Wrapper types let taxFee and fee stay null, and a null value is left out of the XML.
     */
    @XmlAttribute(name = "tFee")
    private Long taxFee;

    @XmlAttribute(name = "fee")
    private Long fee;

    /**
     * Has no JAXB annotation of its own; the copy constructor and toString are what handle it
     * here.
     */
    private Map<String, String> attributes;

    public ZReportInfo() {
    }

    /**
     * A null argument leaves every field at its default: zero for numbers and null for references.
     */
    public ZReportInfo(ZReportInfo oth) {
        if (oth != null) {
            this.regSum = oth.regSum;
            this.cashSum = oth.cashSum;
            this.saleCount = oth.saleCount;
            this.inkass = oth.inkass;
            this.revenue = oth.revenue;
            this.total = oth.total;
            // Copying by the time value keeps later setTime calls on one report's Date from
            // changing the other's.
            this.date = oth.date == null ? null : new Date(oth.date.getTime());
            this.kkmSerial = oth.kkmSerial;
            this.doc = oth.doc;
            this.kkmId = oth.kkmId;
            // A shallow copy: adding or removing entries is independent, but editing a
            // ZReportDetail through the copy also changes it in the source.
            this.details = oth.details == null ? null : new LinkedList<ZReportDetail>(oth.details);
            this.taxFee = oth.taxFee;
            this.fee = oth.fee;
            // The keys and values are strings, so a new map is enough to make the attributes
            // independent of the source.
            this.attributes = oth.attributes == null ? null : new HashMap<String, String>(oth.attributes);
        }
    }

    public long getRegSum() {
        return regSum;
    }

    public void setRegSum(long regSum) {
        this.regSum = regSum;
    }

    public long getCashSum() {
        return cashSum;
    }

    public void setCashSum(long cashSum) {
        this.cashSum = cashSum;
    }

    public long getSaleCount() {
        return saleCount;
    }

    public void setSaleCount(long saleCount) {
        this.saleCount = saleCount;
    }

    public long getInkass() {
        return inkass;
    }

    public void setInkass(long inkass) {
        this.inkass = inkass;
    }

    public long getRevenue() {
        return revenue;
    }

    public void setRevenue(long revenue) {
        this.revenue = revenue;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this report.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getKkmSerial() {
        return kkmSerial;
    }

    public void setKkmSerial(String kkmSerial) {
        this.kkmSerial = kkmSerial;
    }

    public long getDoc() {
        return doc;
    }

    public void setDoc(long doc) {
        this.doc = doc;
    }

    public String getKkmId() {
        return kkmId;
    }

    public void setKkmId(String kkmId) {
        this.kkmId = kkmId;
    }

    /**
     * Returns the stored map itself, so a caller's changes show up in this report.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Stores the given list reference as it is; it is not copied.
     */
    public void setDetails(List<ZReportDetail> details) {
        this.details = details;
    }

    public void setTaxFee(Long taxFee) {
        this.taxFee = taxFee;
    }

    public void setFee(Long fee) {
        this.fee = fee;
    }

    public List<ZReportDetail> getDetails() {
        return this.details;
    }

    @Override
    public String toString() {
        // Each detail prints through the list's toString, which calls ZReportDetail.toString, and
        // newlines set off details, fees and attributes on separate lines.
        return "ZReportInfo{" +
                "regSum=" + regSum +
                ", cashSum=" + cashSum +
                ", saleCount=" + saleCount +
                ", inkass=" + inkass +
                ", revenue=" + revenue +
                ", total=" + total +
                ", date=" + date +
                ", kkmSerial=" + kkmSerial +
                ", doc=" + doc +
                ", kkmId=" + kkmId +
                ", " +
                "\ndetails=" + details +
                ", " +
                "\ntaxFee=" + taxFee +
                ", fee=" + fee +
                ", " +
                "\nattributes=" + attributes +
                '}';
    }

}
