/*
 * JAXB binding for the SENDER_INFO element nested in Response: a NameOfTheSender attribute and
 * repeated SENDER_COMPONENT_INFO children, each unmarshalled into a SenderComponentInfo and
 * gathered in one ArrayList.
 */
package ru.torteza.ecard.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SENDER_INFO")
public class SenderInfo {

    private String nameOfTheSender;
    private ArrayList<SenderComponentInfo> senderComponentInfo;

    public SenderInfo() {
    }

    public String getNameOfTheSender() {
        return nameOfTheSender;
    }

    @XmlAttribute(name = "NameOfTheSender")
    public void setNameOfTheSender(String nameOfTheSender) {
        this.nameOfTheSender = nameOfTheSender;
    }

    public ArrayList<SenderComponentInfo> getSenderComponentInfo() {
        return senderComponentInfo;
    }

    /**
     * Bound through this ArrayList setter, so each SENDER_COMPONENT_INFO element becomes one list
     * entry in document order; toString below prints them through the list's own toString.
     */
    @XmlElement(name = "SENDER_COMPONENT_INFO")
    public void setSenderComponentInfo(ArrayList<SenderComponentInfo> senderComponentInfo) {
        this.senderComponentInfo = senderComponentInfo;
    }

    @Override
    public String toString() {
        return "SenderInfo{" +
                "nameOfTheSender=" + nameOfTheSender +
                ", senderComponentInfo=" + senderComponentInfo +
                '}';
    }
}
