/*
 * Describes a dealer as a JAXB-bound record: its scalar details are written as XML attributes with
 * short names, its taxParams as a nested element, and it also carries an extra string map. Because
 * access is by field, JAXB fills the fields directly and skips the setters. So the null-to-empty
 * rule of the name, inn, address and support setters holds only for code that goes through those
 * setters or through the five-argument constructor. The other setters and getters store and return
 * values exactly as given.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.fiscal.TaxParams;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dealer")
public class Dealer implements Serializable {

    static final long serialVersionUID = 325448485471218348L;

    /**
     * This is a boxed Short, so a dealer without an id attribute has a null id rather than zero.
     */
    @XmlAttribute(name = "id")
    private Short id;

    @XmlAttribute(name = "n")
    private String name;

    @XmlAttribute(name = "i")
    private String inn;

    @XmlAttribute(name = "ogrn")
    private String ogrn;

    @XmlAttribute(name = "a")
    private String address;

    @XmlAttribute(name = "s")
    private String support;

    @XmlAttribute(name = "sh")
    private String supportWorkTime;

    @XmlAttribute(name = "cn")
    private String contractNo;

    /**
     * Kept as a java.util.Date; getContractDate and setContractDate pass the same Date object
     * through without copying it.
     */
    @XmlAttribute(name = "cd")
    private Date contractDate;

    @XmlAttribute(name = "acc")
    private String account;

    @XmlAttribute(name = "bank")
    private String bank;

    @XmlAttribute(name = "bik")
    private String bik;

    @XmlAttribute(name = "kpp")
    private String kpp;

    @XmlAttribute(name = "ks")
    private String ks;

    @XmlAttribute(name = "okato")
    private String okato;

    /**
     * This is a primitive boolean, so an absent attribute leaves it false.
     */
    @XmlAttribute(name = "not_block_on_printer_error")
    private boolean notBlockOnPrinterError;

    @XmlElement(name = "taxParams")
    private TaxParams taxParams;

    /**
     * Starts as an empty HashMap, so getProperties returns a non-null map unless setProperties is
     * given null; the map returned is the live one, not a copy.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * JAXB needs a no-argument constructor to create instances; after it, every field except
     * properties and notBlockOnPrinterError is null, and notBlockOnPrinterError is false.
     */
    public Dealer() {
    }

    /**
     * Routes the four main values through their setters so that a null becomes an empty string.
     * supportWorkTime is assigned as given and may stay null; it has no setter, so this
     * constructor is the only method here that sets it.
     */
    public Dealer(String name, String inn, String address, String support, String supportWorkTime) {
        setName(name);
        setInn(inn);
        setAddress(address);
        setSupport(support);
        this.supportWorkTime = supportWorkTime;
    }

    public String getOgrn() {
        return ogrn;
    }

    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Maps null to an empty string, so after this call getAddress never returns null; for example,
     * setAddress(null) followed by getAddress() gives "".
     */
    public void setAddress(String address) {
        if (address != null) {
            this.address = address;
        } else {
            this.address = "";
        }
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        if (inn != null) {
            this.inn = inn;
        } else {
            this.inn = "";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
    }

    public String getSupport() {
        return support;
    }

    public void setSupport(String support) {
        if (support != null) {
            this.support = support;
        } else {
            this.support = "";
        }
    }

    public Short getId() {
        return id;
    }

    public void setId(Short id) {
        this.id = id;
    }

    public Date getContractDate() {
        return contractDate;
    }

    public void setContractDate(Date contractDate) {
        this.contractDate = contractDate;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getSupportWorkTime() {
        return supportWorkTime;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getAccount() {
        return account;
    }

    public String getBank() {
        return bank;
    }

    public String getBik() {
        return bik;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBik(String bik) {
        this.bik = bik;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getKs() {
        return ks;
    }

    public void setKs(String ks) {
        this.ks = ks;
    }

    public String getOkato() {
        return okato;
    }

    public void setOkato(String okato) {
        this.okato = okato;
    }

    public boolean isNotBlockOnPrinterError() {
        return notBlockOnPrinterError;
    }

    public void setNotBlockOnPrinterError(boolean notBlockOnPrinterError) {
        this.notBlockOnPrinterError = notBlockOnPrinterError;
    }

    public TaxParams getTaxParams() {
        return taxParams;
    }

    public void setTaxParams(TaxParams taxParams) {
        this.taxParams = taxParams;
    }

    /**
     * Lists every field and quotes the string values; null fields print as null, and properties
     * and taxParams use their own toString.
     */
    @Override
    public String toString() {
        return "Dealer{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", inn='" + inn + '\'' +
                ", ogrn='" + ogrn + '\'' +
                ", address='" + address + '\'' +
                ", support='" + support + '\'' +
                ", supportWorkTime='" + supportWorkTime + '\'' +
                ", contractNo='" + contractNo + '\'' +
                ", contractDate=" + contractDate +
                ", account='" + account + '\'' +
                ", bank='" + bank + '\'' +
                ", bik='" + bik + '\'' +
                ", kpp='" + kpp + '\'' +
                ", ks='" + ks + '\'' +
                ", okato='" + okato + '\'' +
                ", notBlockOnPrinterError=" + notBlockOnPrinterError +
                ", taxParams=" + taxParams +
                ", properties=" + properties +
                '}';
    }
}
