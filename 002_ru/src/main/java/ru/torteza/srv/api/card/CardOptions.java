/*
 * Holds one card setting for JAXB and Java serialization: a cover written as a child element, plus
 * min and amount written as attributes, all read back only through getters.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardOptions")
public class CardOptions implements Serializable {

    static final long serialVersionUID = 902877615677848458L;
    @XmlAttribute(name = "min")
    private int min;
    @XmlAttribute(name = "amount")
    private int amount;

    @XmlElement(name = "cover")
    private CardCover cover;

    /**
     * JAXB uses this when unmarshalling, and the fields stay null and zero until it fills them.
     * Printed before then, toString gives "null min=0 amount=0".
     */
    public CardOptions() {}

    public CardOptions(CardCover cover, int min, int amount) {
        this.cover = cover;
        this.min = min;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public CardCover getCover() {
        return cover;
    }

    public int getMin() {
        return min;
    }

    @Override
    public String toString() {
        return cover+" min="+min+" amount="+amount;
    }
    
}
