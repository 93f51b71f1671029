/*
 * Describes one key-value line shown in a verification dialog: argument type, key and value with
 * their display titles, and optional flags, all as XML attributes. The full constructor refuses a
 * null in any of the five required parts, with flags settable afterwards, while the empty
 * constructor exists for JAXB and leaves every field null. VerifyResult and VerifyTableItem carry
 * arrays of these.
 */
package ru.torteza.srv.api.verify;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Item to verification dialog.
 *
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "verifyDataItem")
public class VerifyDataItem implements Serializable {
    @XmlAttribute(name = "type")
    private ArgumentType type;
    @XmlAttribute(name = "key")
    private String key;
    @XmlAttribute(name = "keyTitle")
    private String keyTitle;
    @XmlAttribute(name = "value")
    private String value;
    @XmlAttribute(name = "valueTitle")
    private String valueTitle;
    /**
     * Boxed so it can be absent; no constructor sets it, only setFlags or unmarshalling.
     */
    @XmlAttribute(name = "flags")
    private Integer flags;

    public VerifyDataItem() {
    }

    /**
     * Checks run in parameter order, so with both key and value null the message names key; no
     * field is assigned until every check passes.
     */
    public VerifyDataItem(ArgumentType type, String key, String keyTitle, String value, String valueTitle) {
        if (type == null) {
            throw new IllegalArgumentException("Нуждаюсь в ArgumentType");
        }
        if (key == null) {
            throw new IllegalArgumentException("Нуждаюсь в key");
        }
        if (keyTitle == null) {
            throw new IllegalArgumentException("Нуждаюсь в keyTitle");
        }
        if (value == null) {
            throw new IllegalArgumentException("Нуждаюсь в value");
        }
        if (valueTitle == null) {
            throw new IllegalArgumentException("Нуждаюсь в valueTitle");
        }
        this.type = type;
        this.key = key;
        this.keyTitle = keyTitle;
        this.value = value;
        this.valueTitle = valueTitle;
    }

    public ArgumentType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public String getValue() {
        return value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return new StringBuilder("VerifyDataItem").
                append("[type=").append(type).
                append(",key=").append(key).
                append(",keyTitle=").append(keyTitle).
                append(",value=").append(value).
                append(",valueTitle=").append(valueTitle).
                append(",flags=").append(flags).
                append("]").toString();
    }
}
