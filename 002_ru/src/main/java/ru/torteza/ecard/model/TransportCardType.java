/*
 * JAXB binding for a TRANSPORT_TYPE_CARD element with three string attributes: Type,
 * Full_String_Value and Code_String_Value. The attribute names keep their underscores, so the XML
 * must match them exactly. The public no-argument constructor lets JAXB create the object.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TRANSPORT_TYPE_CARD")
public class TransportCardType {
    /**
     * Each field stays null when its attribute is absent, and no value is validated or parsed.
     */
    private String type;
    private String fullStringValue;
    private String codeStringValue;

    public TransportCardType() {
    }

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "Type")
    public void setType(String type) {
        this.type = type;
    }

    public String getFullStringValue() {
        return fullStringValue;
    }

    @XmlAttribute(name = "Full_String_Value")
    public void setFullStringValue(String fullStringValue) {
        this.fullStringValue = fullStringValue;
    }

    public String getCodeStringValue() {
        return codeStringValue;
    }

    @XmlAttribute(name = "Code_String_Value")
    public void setCodeStringValue(String codeStringValue) {
        this.codeStringValue = codeStringValue;
    }

    @Override
    public String toString() {
        return "TransportTypeCard{" +
                "type=" + type +
                ", fullStringValue=" + fullStringValue +
                ", codeStringValue=" + codeStringValue +
                '}';
    }
}
