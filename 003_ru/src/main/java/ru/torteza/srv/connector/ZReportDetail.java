package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads the fields rather than the getters, so the XML attribute names come
 * from the annotations and renaming a field leaves the XML unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportDetails")
public class ZReportDetail implements Serializable {

    /**
     * Keep this value unchanged so serialized details stay readable by other builds of this class.
     */
    static final long serialVersionUID = 7989800114191715224L;
    @XmlAttribute(name = "tNum")
    private String transactionNum;
    @XmlAttribute(name = "tProv")
    private String transactionProv;
    @XmlAttribute(name = "tTime")
    private Date transactionTime;
    @XmlAttribute(name = "sName")
    private String serviceName;
    @XmlAttribute(name = "account")
    private String account;
    /**
     * The amount is a primitive, so it is always written and reads 0 when never set.
     */
    @XmlAttribute(name = "amount")
    private long amount;
    /**
     * The fee, the tax and the tax rate are wrappers, so a null leaves the attribute out of the
     * XML instead of writing 0.
     */
    @XmlAttribute(name = "aFee")
    private Long amountFee;
    @XmlAttribute(name = "aTax")
    private Long amountTax;
    @XmlAttribute(name = "taxRate")
    private Integer taxRate;

    /**
     * @return the transactionNum
     */
    public String getTransactionNum() {
        return transactionNum;
    }

    /**
     * @param transactionNum the transactionNum to set
     */
    public void setTransactionNum(String transactionNum) {
        this.transactionNum = transactionNum;
    }

    /**
     * @return the transactionProv
     */
    public String getTransactionProv() {
        return transactionProv;
    }

    /**
     * @param transactionProv the transactionProv to set
     */
    public void setTransactionProv(String transactionProv) {
        this.transactionProv = transactionProv;
    }

    /**
     * @return the transactionTime
     */
    public Date getTransactionTime() {
        return transactionTime;
    }

    /**
     * @param transactionTime the transactionTime to set
     */
    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return the account
     */
    public String getAccount() {
        return account;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * @return the amountFee
     */
    public Long getAmountFee() {
        return amountFee;
    }

    /**
     * @param amountFee the amountFee to set
     */
    public void setAmountFee(Long amountFee) {
        this.amountFee = amountFee;
    }

    /**
     * @return the amountTax
     */
    public Long getAmountTax() {
        return amountTax;
    }

    /**
     * @param amountTax the amountTax to set
     */
    public void setAmountTax(Long amountTax) {
        this.amountTax = amountTax;
    }

    /**
     * @return the taxRate
     */
    public Integer getTaxRate() {
        return taxRate;
    }

    /**
     * @param taxRate the taxRate to set
     */
    public void setTaxRate(Integer taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public String toString() {
        // Prints null for every unset wrapper or reference field.
        return new StringBuilder("ZReportDetail{transactionNum=").append(transactionNum).append(", transactionProv=").append(transactionProv).append(", transactionTime=").append(transactionTime).append(", serviceName=").append(serviceName).append(", account=").append(account).append(", amount=").append(amount).append(", amountFee=").append(amountFee).append(", amountTax=").append(amountTax).append(", taxRate=").append(taxRate).append('}').toString();
    }
}
