/*
 * Holds the server's reply to an advanced request as JAXB binds it. The two error codes arrive as
 * XML attributes and the payload as one data element, and JAXB reads and writes them directly on
 * the fields. The class is also Serializable, so the reply can be stored as it came.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply to an advanced request: the error codes and the data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advAdvancedResponse")
public class AdvancedResponse implements Serializable {

    /**
     * Fixed so that stored copies stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both codes are primitive ints, so a missing attribute reads as 0.
     */
    @XmlAttribute(name = "serverError")
    private int serverError;

    @XmlAttribute(name = "serviceError")
    private int serviceError;

    @XmlElement(name = "data")
    private Data data;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills the fields.
     */
    public AdvancedResponse() {
    }

    public int getServerError() {
        return serverError;
    }

    public void setServerError(int serverError) {
        this.serverError = serverError;
    }

    public int getServiceError() {
        return serviceError;
    }

    public void setServiceError(int serviceError) {
        this.serviceError = serviceError;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints the data through its own toString, so the whole record tree appears on one line.
        return "AdvancedResponse{" + "serverError=" + serverError + ", serviceError=" + serviceError + ", data=" + data + '}';
    }
}
