/*
 * Wraps the terminal's NetworkDevice entries in one web service message, with JAXB binding the
 * array field directly. The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.iface.NetworkDevice;

/**
 * Request wrapper of the network interfaces of the terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "networkDeviceRequest")
public class NetworkDeviceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each device becomes its own devices element, and a null array writes none.
     */
    @XmlElement(name = "devices")
    private NetworkDevice[] devices;

    public NetworkDeviceRequest() {
    }

    public NetworkDevice[] getDevices() {
        return devices;
    }

    public void setDevices(NetworkDevice[] devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each device, or null for a null array, without throwing.
        return "NetworkDeviceRequest{" + "devices=" + java.util.Arrays.toString(devices) + '}';
    }
}
