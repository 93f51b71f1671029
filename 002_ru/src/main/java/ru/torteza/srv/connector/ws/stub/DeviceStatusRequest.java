/*
 * JAXB request wrapper that sends an array of DeviceStatus entries, each as a repeated statuses
 * element. The caller's array reference is stored and returned unchanged, and a null array writes
 * no statuses elements.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.status.DeviceStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceStatusRequestNg")
public class DeviceStatusRequest
{

    @XmlElement(name = "statuses")
    private DeviceStatus[] statuses;

    public DeviceStatus[] getStatuses()
    {
        return statuses;
    }

    public void setStatuses(DeviceStatus[] statuses)
    {
        this.statuses = statuses;
    }

}
