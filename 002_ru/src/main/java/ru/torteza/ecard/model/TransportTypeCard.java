/*
 * JAXB binding for a TRANSPORT_TYPE_CARD element carrying Type, Full_String_Value and
 * Code_String_Value as plain string attributes. No constructor is declared, so JAXB creates the
 * object with Java's implicit no-argument one and then calls the annotated setters.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TRANSPORT_TYPE_CARD")
public class TransportTypeCard {

    /**
     * The XML names use underscores while the Java properties are camel case; the mapping rests
     * only on the name values given in the annotations.
     */
    private String type;
    private String fullStringValue;
    private String codeStringValue;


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
