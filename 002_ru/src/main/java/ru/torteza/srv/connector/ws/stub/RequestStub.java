/*
 * Carries a service id and a map of input elements keyed by string, bound to XML by JAXB directly
 * through its fields.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.connector.ws.stub.advanced.InputElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRequest")
public class RequestStub {

    /**
     * The Java field sid is written as the XML attribute "id"; when the attribute is absent on
     * unmarshalling the int keeps its default of 0.
     */
    @XmlAttribute(name = "id")
    private int sid;
    private Map<String, InputElement> elements = new HashMap<>();

    public Map<String, InputElement> getElements() {
        return elements;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes through either reference
     * show in both; null is stored as given.
     */
    public void setElements(Map<String, InputElement> elements) {
        this.elements = elements;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }
}
