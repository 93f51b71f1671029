/*
 * JAXB wrapper sending device descriptions as repeated deviceInfos elements. Its schema type name
 * is deviceInfoRequestNg, and that name, not the class name, is what appears in the schema.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the device descriptions sent to the server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceInfoRequestNg")
public class DeviceInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The elements are DeviceInfoStub objects, so each one follows that class's own JAXB mapping.
     */
    @XmlElement(name = "deviceInfos")
    private DeviceInfoStub[] deviceInfos;

    public DeviceInfoRequest() {
    }

    public DeviceInfoStub[] getDeviceInfos() {
        return deviceInfos;
    }

    public void setDeviceInfos(DeviceInfoStub[] deviceInfos) {
        this.deviceInfos = deviceInfos;
    }

    @Override
    public String toString() {
        return "DeviceInfoRequest{" + "deviceInfos=" + java.util.Arrays.toString(deviceInfos) + '}';
    }
}
