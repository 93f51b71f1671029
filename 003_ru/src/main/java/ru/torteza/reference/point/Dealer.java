/*
 * Carries one dealer's reference data as XML attributes on a single element, plus a nested
 * taxParams element and a string map. The setters for name, inn, address and support turn null
 * into an empty string, so after the five-argument constructor those four are never null. All
 * other fields accept null as given. The boolean flag is a primitive and reads false when its
 * attribute is absent.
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


    /**
     * Keeping this value fixed lets serialized dealers still deserialize after compatible class
     * changes.
     */
    static final long serialVersionUID = 325448485471218348L;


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
     * Because this is a primitive boolean, a missing attribute leaves it false rather than null.
     */
    @XmlAttribute(name = "not_block_on_printer_error")
    private boolean notBlockOnPrinterError;

    @XmlElement(name = "taxParams")
    private TaxParams taxParams;


    /**
     * Starts as an empty map. setProperties can replace it with any map, including null.
     * getProperties returns this same instance, so edits through it change the dealer.
     */
    private Map<String, String> properties = new HashMap<>();

    public Dealer() {
    }

    /**
     * Routes four values through the null-to-empty setters. supportWorkTime has no setter and is
     * assigned directly, so a null there stays null. For example, new Dealer(null, "1", null, "s",
     * null) gives name "" and address "", but supportWorkTime null.
     */
    public Dealer(String name, String inn, String address, String support, String supportWorkTime) {
        this.setName(name);
        this.setInn(inn);
        this.setAddress(address);
        this.setSupport(support);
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

    public void setAddress(String address) {
        // Null becomes "" so readers of the address need no null check; setInn, setName and
        // setSupport follow the same rule.
        if (address != null)
            this.address = address;
        else
            this.address = "";
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        if (inn != null)
            this.inn = inn;
        else
            this.inn = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null)
            this.name = name;
        else
            this.name = "";
    }

    public String getSupport() {
        return support;
    }

    public void setSupport(String support) {
        if (support != null)
            this.support = support;
        else
            this.support = "";
    }

    public Short getId() {
        return id;
    }

    /**
     * The id is a Short, so it can be null when the attribute is omitted; unboxing it to a short
     * would then throw a NullPointerException.
     */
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

    @Override
    public String toString() {
        // Prints taxParams through its own toString and the whole properties map. Unlike Point, no
        // field is masked.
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
