/*
 * Holds one payment source as a serializable JAXB bean. Because of field access, JAXB binds the
 * fields themselves rather than going through the accessors: id, name, external, legal, enabled,
 * cis, minAmount, maxAmount and cur are XML attributes. Callers use plain getters and setters, and
 * toString prints every field for logging.
 */
package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentSource")

public final class PaymentSource implements Serializable {

    /**
     * Fixed so the serialized form keeps the same version id when the class body changes.
     */
    private static final long serialVersionUID = -7225181967067335551L;

    /**
     * Source kind codes as plain strings; being static, they are not bound by JAXB.
     */
    public static final String CASH = "CASH";

    public static final String BANKCARD = "BANKCARD";

    public static final String BANKCARD_OTHER = "BANKCARD_OTHER";

    public static final String CBC = "CBC";

    /**
     * id and external are primitives, so a missing attribute leaves 0 and false.
     */
    @XmlAttribute(name = "id")
    private short id;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "external")
    private boolean external;
    /**
     * The remaining attribute fields are wrappers, so an attribute absent from the XML leaves them
     * null and callers must check before unboxing.
     */
    @XmlAttribute(name = "legal")
    private Short idLegal;
    @XmlAttribute(name = "enabled")
    private Boolean enabled;
    @XmlAttribute(name = "cis")
    private Boolean canInputSum;
    @XmlAttribute(name = "minAmount")
    private Integer minAmount;
    @XmlAttribute(name = "maxAmount")
    private Integer maxAmount;
    @XmlAttribute(name = "cur")
    private String currency;
    /**
     * Starts as an empty map so getLangs returns a usable map on a new instance; having no
     * attribute annotation, it is bound as an element under field access.
     */
    private Map<String, String> langs = new HashMap();

    public final short getId() {
        return this.id;
    }

    public final void setId(short id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isExternal() {
        return this.external;
    }

    public final void setExternal(boolean external) {
        this.external = external;
    }

    public final Short getIdLegal() {
        return this.idLegal;
    }

    public final void setIdLegal(Short idLegal) {
        this.idLegal = idLegal;
    }

    public final Boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public final Boolean getCanInputSum() {
        return this.canInputSum;
    }

    public final void setCanInputSum(Boolean canInputSum) {
        this.canInputSum = canInputSum;
    }

    public final Integer getMinAmount() {
        return this.minAmount;
    }

    public final void setMinAmount(Integer minAmount) {
        this.minAmount = minAmount;
    }

    public final Integer getMaxAmount() {
        return this.maxAmount;
    }

    public final void setMaxAmount(Integer maxAmount) {
        this.maxAmount = maxAmount;
    }

    public final String getCurrency() {
        return this.currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the held map itself, so changes made through it alter this object; setLangs swaps in
     * whatever map it is given.
     */
    public final Map<String, String> getLangs() {
        return this.langs;
    }

    public final void setLangs(Map<String, String> langs) {
        this.langs = langs;
    }

    @Override
    public final String toString() {
        return "PaymentSource{id=" + this.id + ", name='" + this.name + '\'' + ", external=" + this.external + ", idLegal=" + this.idLegal + ", enabled=" + this.enabled + ", canInputSum=" + this.canInputSum + ", minAmount=" + this.minAmount + ", maxAmount=" + this.maxAmount + ", currency='" + this.currency + '\'' + ", langs=" + this.langs + '}';
    }
}
