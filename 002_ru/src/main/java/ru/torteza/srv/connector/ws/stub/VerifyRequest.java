/*
 * Holds a service id and a map of input elements for JAXB binding; the map instance stays fixed
 * for the object's life and only its contents change.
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
@XmlType(name = "verifyRequest")
public class VerifyRequest {

    /**
     * The Java field idService maps to the XML attribute "sid".
     */
    @XmlAttribute(name = "sid")
    private int idService;
    private final Map<String, InputElement> elements = new HashMap<>();

    public Map<String, InputElement> getElements() {
        return elements;
    }

    /**
     * Clears the map before copying, so a null argument empties the map before putAll throws
     * NullPointerException, and passing getElements() itself leaves it empty.
     */
    public void setElements(Map<String, InputElement> elements) {
        this.elements.clear();
        this.elements.putAll(elements);
    }

    public int getIdService() {
        return idService;
    }

    public void setIdService(int idService) {
        this.idService = idService;
    }
}
