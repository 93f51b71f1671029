/*
 * Binds one service id, written as the sid attribute, to the CardOptions that apply to it, each
 * emitted as a repeated options element.
 */
package ru.torteza.srv.api.card;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceOptions")
public class ServiceOptions implements Serializable {

    static final long serialVersionUID = 323377597859728330L;
    @XmlAttribute(name = "sid")
    private int serviceId;

    @XmlElement(name = "options")
    private CardOptions[] cardOptions;

    public ServiceOptions() {}

    public ServiceOptions(int serviceId, CardOptions[] cardOptions) {
        this.serviceId = serviceId;
        this.cardOptions = cardOptions;
    }

    /**
     * Returns the stored array itself, so changing its entries changes this object. It is null
     * when the object was built by the no-arg constructor.
     */
    public CardOptions[] getCardOptions() {
        return cardOptions;
    }

    public int getServiceId() {
        return serviceId;
    }
}
