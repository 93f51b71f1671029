/*
 * Serializable JAXB description of one device, written entirely as XML attributes. It covers
 * class, type, number, vendor, model, serial, port, three firmware strings, protocol, free info
 * text, and an update flag with its details. Most string fields default to "undefined" and info
 * and update-info default to empty strings, so a stub made with the no-argument constructor still
 * carries values. The full constructor overwrites every field except number. There are getters for
 * every field but number, and setters only for the two update fields.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceInfoNg")
public class DeviceInfoStub implements Serializable
{
    
    /**
     * deviceClass is a boxed Short with no default. It stays null, and the class attribute is
     * omitted, unless the constructor supplies it.
     */
    @XmlAttribute(name = "class")
    private Short                  deviceClass;
    @XmlAttribute(name = "type")
    private String                 deviceType;
    /**
     * No constructor or setter here assigns number, so it is 0 unless JAXB reads a number
     * attribute.
     */
    @XmlAttribute(name = "number")
    private Short                  number      = 0;
    @XmlAttribute(name = "vendor")
    private String                 vendor      = "undefined";
    @XmlAttribute(name = "model")
    private String                 model       = "undefined";
    @XmlAttribute(name = "serial")
    private String                 serial      = "undefined";
    @XmlAttribute(name = "port")
    private String                 port        = "undefined";
    @XmlAttribute(name = "firmware")
    private String                 firmware    = "undefined";
    @XmlAttribute(name = "firmware1")
    private String                 firmware1   = "undefined";
    @XmlAttribute(name = "firmware2")
    private String                 firmware2   = "undefined";
    @XmlAttribute(name = "proto")
    private String                 proto       = "undefined";
    @XmlAttribute(name = "info")
    private String                 info        = "";
    @XmlAttribute(name = "has-update")
    private boolean hasUpdate = false;
    @XmlAttribute(name = "update-info")
    private String updateInfo = "";
    
    public DeviceInfoStub()
    {
    }
    
    /**
     * Arguments are stored as given. Passing null replaces the "undefined" default, and JAXB then
     * leaves that attribute out.
     */
    public DeviceInfoStub(Short deviceClass,
            String deviceType,
            String vendor,
            String model,
            String serial,
            String port,
            String firmware,
            String firmware1,
            String firmware2,
            String proto,
            String info,
            boolean hasUpdate,
            String updateInfo)
    {
        super();
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.firmware = firmware;
        this.model = model;
        this.port = port;
        this.serial = serial;
        this.vendor = vendor;
        this.firmware1 = firmware1;
        this.firmware2 = firmware2;
        this.proto = proto;
        this.info = info;
        this.hasUpdate = hasUpdate;
        this.updateInfo = updateInfo;
    }
    
    public Short getDeviceClass()
    {
        return deviceClass;
    }
    
    public String getFirmware()
    {
        return firmware;
    }
    
    public String getModel()
    {
        return model;
    }
    
    public String getPort()
    {
        return port;
    }
    
    public String getSerial()
    {
        return serial;
    }
    
    public String getVendor()
    {
        return vendor;
    }
    
    public String getDeviceType()
    {
        return deviceType;
    }
    
    public String getFirmware1()
    {
        return firmware1;
    }
    
    public String getFirmware2()
    {
        return firmware2;
    }
    
    public String getInfo()
    {
        return info;
    }
    
    public String getProto()
    {
        return proto;
    }
    
    public boolean isHasUpdate()
    {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate)
    {
        this.hasUpdate = hasUpdate;
    }

    public String getUpdateInfo()
    {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo)
    {
        this.updateInfo = updateInfo;
    }
    
}
