/*
 * Serializable JAXB data holder for one transaction line of a Z report. Field access makes JAXB
 * read and write the private fields directly as the XML attributes named in the annotations, so
 * the getters and setters play no part in XML binding. Fee, tax and rate use wrapper types and can
 * be null, while amount is a primitive and always has a value.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportDetails")
public class ZReportDetail implements Serializable {
    /**
     * Java serialization compares this value when reading a stream, so changing it breaks reading
     * objects written earlier.
     */
    static final long serialVersionUID = 7989800114191715224L;   

    @XmlAttribute(name = "tNum")
    private String transactionNum;

    @XmlAttribute(name = "tProv")
    private String transactionProv;

    /**
     * JAXB writes a java.util.Date attribute in xsd:dateTime form.
     */
    @XmlAttribute(name = "tTime")
    private Date transactionTime;

    @XmlAttribute(name = "sName")
    private String serviceName;

    @XmlAttribute(name = "account")
    private String account;    

    /**
     * As a primitive this attribute is always marshalled, with 0 when it was never set.
     */
    @XmlAttribute(name = "amount")
    private long amount;

    /**
     * A null Long here is left out of the XML instead of being written as zero.
     */
    @XmlAttribute(name = "aFee")
    private Long amountFee;

    @XmlAttribute(name = "aTax")
    private Long amountTax;

    @XmlAttribute(name = "taxRate")
    private Integer taxRate;


    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling.
     */
    public ZReportDetail() {
    }

    public String getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(String transactionNum) {
        this.transactionNum = transactionNum;
    }

    public String getTransactionProv() {
        return transactionProv;
    }

    public void setTransactionProv(String transactionProv) {
        this.transactionProv = transactionProv;
    }

    public Date getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public Long getAmountFee() {
        return amountFee;
    }

    public void setAmountFee(Long amountFee) {
        this.amountFee = amountFee;
    }

    public Long getAmountTax() {
        return amountTax;
    }

    public void setAmountTax(Long amountTax) {
        this.amountTax = amountTax;
    }

    public Integer getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Integer taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null, except amount, which prints as 0.
        return "ZReportDetail{" +
                "transactionNum=" + transactionNum +
                ", transactionProv=" + transactionProv +
                ", transactionTime=" + transactionTime +
                ", serviceName=" + serviceName +
                ", account=" + account +                
                ", amount=" + amount +
                ", amountFee=" + amountFee +
                ", amountTax=" + amountTax +
                ", taxRate=" + taxRate + '}';
    }





}
