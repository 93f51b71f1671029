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

/**
 * Totals of a Z report with its per-transaction details. JAXB binds the fields directly, so fields
 * without getters are still written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportInfo")
public class ZReportInfo implements Serializable {

    /**
     * Keep this value unchanged so serialized reports stay readable by other builds of this class.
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
    /**
     * JAXB writes a Date attribute as an xsd:dateTime string.
     */
    @XmlAttribute(name = "date")
    private Date date;
    @XmlAttribute(name = "kkmSerial")
    private String kkmSerial;
    @XmlAttribute(name = "doc")
    private long doc;
    @XmlAttribute(name = "kkmId")
    private String kkmId;
    /**
     * Details are wrapped as details/detail elements. A null list writes no wrapper at all, while
     * an empty list writes an empty wrapper.
     */
    @XmlElementWrapper(name = "details")
    @XmlElement(name = "detail")
    private List<ZReportDetail> details;
    /**
     * taxFee and fee have setters only, but field access still marshals them. A null leaves the
     * attribute out.
     */
    @XmlAttribute(name = "tFee")
    private Long taxFee;
    @XmlAttribute(name = "fee")
    private Long fee;
    private Map<String, String> attributes;

    public ZReportInfo() {
    }

    /**
     * Copies the given report; a null argument leaves all fields at their defaults.
     *
     * @param oth report to copy
     */
    public ZReportInfo(ZReportInfo oth) {
        if (oth != null) {
            this.regSum = oth.regSum;
            this.cashSum = oth.cashSum;
            this.saleCount = oth.saleCount;
            this.inkass = oth.inkass;
            this.revenue = oth.revenue;
            this.total = oth.total;
            // The Date is cloned so that mutating the copy's date cannot change the source report.
            this.date = (oth.date == null ? null : new Date(oth.date.getTime()));
            this.kkmSerial = oth.kkmSerial;
            this.doc = oth.doc;
            this.kkmId = oth.kkmId;

            // A new list holding the same ZReportDetail objects. Adding or removing entries is
            // independent, but editing a detail shows in both reports.
            this.details = (oth.details == null ? null : new LinkedList<ZReportDetail>(oth.details));

            this.taxFee = oth.taxFee;
            this.fee = oth.fee;
            // A new map, so the copy and the source can change their attributes separately. Keys
            // and values are immutable Strings.
            this.attributes = (oth.attributes == null ? null : new HashMap<String, String>(oth.attributes));
        }
    }

    /**
     * @return the regSum
     */
    public long getRegSum() {
        return regSum;
    }

    /**
     * @param regSum the regSum to set
     */
    public void setRegSum(long regSum) {
        this.regSum = regSum;
    }

    /**
     * @return the cashSum
     */
    public long getCashSum() {
        return cashSum;
    }

    /**
     * @param cashSum the cashSum to set
     */
    public void setCashSum(long cashSum) {
        this.cashSum = cashSum;
    }

    /**
     * @return the saleCount
     */
    public long getSaleCount() {
        return saleCount;
    }

    /**
     * @param saleCount the saleCount to set
     */
    public void setSaleCount(long saleCount) {
        this.saleCount = saleCount;
    }

    /**
     * @return the inkass
     */
    public long getInkass() {
        return inkass;
    }

    /**
     * @param inkass the inkass to set
     */
    public void setInkass(long inkass) {
        this.inkass = inkass;
    }

    /**
     * @return the revenue
     */
    public long getRevenue() {
        return revenue;
    }

    /**
     * @param revenue the revenue to set
     */
    public void setRevenue(long revenue) {
        this.revenue = revenue;
    }

    /**
     * @return the total
     */
    public long getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the kkmSerial
     */
    public String getKkmSerial() {
        return kkmSerial;
    }

    /**
     * @param kkmSerial the kkmSerial to set
     */
    public void setKkmSerial(String kkmSerial) {
        this.kkmSerial = kkmSerial;
    }

    /**
     * @return the doc
     */
    public long getDoc() {
        return doc;
    }

    /**
     * @param doc the doc to set
     */
    public void setDoc(long doc) {
        this.doc = doc;
    }

    /**
     * @return the kkmId
     */
    public String getKkmId() {
        return kkmId;
    }

    /**
     * @param kkmId the kkmId to set
     */
    public void setKkmId(String kkmId) {
        this.kkmId = kkmId;
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(List<ZReportDetail> details) {
        this.details = details;
    }

    /**
     * @param taxFee the taxFee to set
     */
    public void setTaxFee(Long taxFee) {
        this.taxFee = taxFee;
    }

    /**
     * @param fee the fee to set
     */
    public void setFee(Long fee) {
        this.fee = fee;
    }

    /**
     * @return the details
     */
    public List<ZReportDetail> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // The line breaks split long detail and attribute dumps across lines in logs.
        return new StringBuilder("ZReportInfo{regSum=").append(regSum).append(", cashSum=").append(cashSum)
                .append(", saleCount=").append(saleCount).append(", inkass=").append(inkass).append(", revenue=")
                .append(revenue).append(", total=").append(total).append(", date=").append(date)
                .append(", kkmSerial=").append(kkmSerial).append(", doc=").append(doc).append(", kkmId=")
                .append(kkmId).append(", \ndetails=").append(details).append(", \ntaxFee=")
                .append(taxFee).append(", fee=").append(fee).append(", \nattributes=")
                .append(attributes).append('}').toString();
    }
}
