/*
 * An advanced request as it is sent to the server. The service, an optional provider and the
 * function name go as attributes, and the input elements go as a map. WSUtils.convert builds that
 * map from the terminal's elements under the same keys.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced (scenario) request: the service, provider, function and its parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advRequestData")
public class RequestData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * serviceId is a primitive short, so it always has a value (0 when unset). providerId is a
     * Short and may be null, and JAXB then writes no attribute for it.
     */
    @XmlAttribute(name = "serviceId")
    private short serviceId;

    @XmlAttribute(name = "providerId")
    private Short providerId;

    @XmlAttribute(name = "function")
    private String function;

    /**
     * JAXB writes a Map field as a wrapper of entry elements, each with a key and a value.
     */
    @XmlElement(name = "elements")
    private Map<String, InputElement> elements;

    public RequestData() {
    }

    public short getServiceId() {
        return serviceId;
    }

    public void setServiceId(short serviceId) {
        this.serviceId = serviceId;
    }

    public Short getProviderId() {
        return providerId;
    }

    public void setProviderId(Short providerId) {
        this.providerId = providerId;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public Map<String, InputElement> getElements() {
        return elements;
    }

    public void setElements(Map<String, InputElement> elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        return "RequestData{" + "serviceId=" + serviceId + ", providerId=" + providerId + ", function=" + function + ", elements=" + elements + '}';
    }
}
