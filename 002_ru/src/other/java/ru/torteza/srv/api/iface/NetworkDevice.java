/*
 * Describes a network interface by name, IP, hardware string and MTU, bound to XML by field under
 * attributes of the same names. Equality and hashing take all four fields and treat nulls field by
 * field. Sort order uses only the name, so a sorted collection groups devices by name and ignores
 * the other fields.
 */
package ru.torteza.srv.api.iface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="NetworkDevice")
public class NetworkDevice implements Comparable<NetworkDevice>
{
    @XmlAttribute(name="name")
    private String name;

    @XmlAttribute(name="ip")
    private String ip;
    
    @XmlAttribute(name="hwd")
    private String hwd;

    @XmlAttribute(name="mtu")
    private int mtu;

    public NetworkDevice()
    {
    }

    public NetworkDevice(String name, String ip, String hwd, int mtu)
    {
        this.name=name;
        this.ip=ip;
        this.hwd=hwd;
        this.mtu=mtu;
    }

    public String getHwd()
    {
        return hwd;
    }

    public String getIp()
    {
        return ip;
    }
	
    public int getMtu()
    {
        return mtu;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "iface[name="+name+",ip="+ip+",hwd="+hwd+",mtu="+mtu+"]";
    }

    @Override
    public boolean equals(Object obj)
    {
        // No identity shortcut, so even comparing an object with itself walks every field.
        if(obj==null)
            return false;
        
        if(getClass()!=obj.getClass())
            return false;
        
        final NetworkDevice other=(NetworkDevice) obj;
        
        // Each string check counts two nulls as equal and null against non-null as different.
        if((this.name==null)?(other.name!=null):!this.name.equals(other.name))
            return false;
        
        if((this.ip==null)?(other.ip!=null):!this.ip.equals(other.ip))
            return false;
        
        if((this.hwd==null)?(other.hwd!=null):!this.hwd.equals(other.hwd))
            return false;
        
        if(this.mtu!=other.mtu)
            return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Seed 5, multiplier 59, null strings add 0. For all-null strings with mtu 1500: 295,
        // 17405, 1026895, 60586805, plus 1500 gives 60588305.
        int hash=5;
        hash=59*hash+(this.name!=null?this.name.hashCode():0);
        hash=59*hash+(this.ip!=null?this.ip.hashCode():0);
        hash=59*hash+(this.hwd!=null?this.hwd.hashCode():0);
        hash=59*hash+this.mtu;
        return hash;
    }

    @Override
    public int compareTo(NetworkDevice o)
    {
        // Both names must be non-null. Devices that differ only in ip, hwd or mtu compare as 0
        // here while equals reports them as different.
        return this.getName().compareTo(o.getName());
    }
}
