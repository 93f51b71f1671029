/*
 * JAXB binding for the REQUEST root element, carrying RequestID and AppSender attributes and one
 * nested DETAIL element held as a Detail. The annotations on the setters define the mapping, and
 * the implicit no-argument constructor lets JAXB create the object before calling them.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "REQUEST")
public class Request {

    private String requestId;
    private String appSender;
    private Detail detail;


    public String getRequestId() {
        return requestId;
    }

    /**
     * Maps the XML attribute spelled RequestID, with a capital D, onto the requestId property.
     */
    @XmlAttribute(name = "RequestID")
    public void setRequestId(String requestID) {
        this.requestId = requestID;
    }

    public String getAppSender() {
        return appSender;
    }

    @XmlAttribute(name = "AppSender")
    public void setAppSender(String appSender) {
        this.appSender = appSender;
    }

    public Detail getDetail() {
        return detail;
    }

    @XmlElement(name = "DETAIL")
    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "Request{" +
                "requestId=" + requestId +
                ", appSender=" + appSender +
                ", detail=" + detail +
                '}';
    }
}
