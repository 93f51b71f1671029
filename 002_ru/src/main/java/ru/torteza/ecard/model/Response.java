/*
 * JAXB binding for the RESPONSE root element: a RequestID attribute, a SENDER_INFO child
 * unmarshalled into SenderInfo, and a DETAIL child held as a Detail. Unlike Request it has no
 * AppSender attribute, and the sender details arrive through the nested SenderInfo instead.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RESPONSE")
public class Response {

    private String requestId;
    private SenderInfo senderInfo;
    private Detail detail;

    public Response() {
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Uses the same RequestID attribute name as Request; a missing attribute leaves requestId
     * null.
     */
    @XmlAttribute(name = "RequestID")
    public void setRequestId(String requestID) {
        this.requestId = requestID;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo;
    }

    @XmlElement(name = "SENDER_INFO")
    public void setSenderInfo(SenderInfo senderInfo) {
        this.senderInfo = senderInfo;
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
        return "Response{" +
                "requestId=" + requestId +
                ", senderInfo=" + senderInfo +
                ", detail=" + detail +
                '}';
    }
}
