/*
 * Holds a server's IP string, its main port and its HTTP port. There are no setters: values come
 * from the three-argument constructor or, under JAXB, from the ip, port and httpPort XML
 * attributes, which are written straight into the fields because access is by field. The empty
 * constructor lets JAXB create an instance, leaving ip null and both ports 0 until binding fills
 * them.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerAddress")
public class ServerAddress implements Serializable {

    static final long serialVersionUID = -3732994176955173095L;
    @XmlAttribute(name = "ip")
    private String ip;
    @XmlAttribute(name = "port")
    private int port;
    @XmlAttribute(name = "httpPort")
    private int httpPort;

    public ServerAddress() {
    }

    public ServerAddress(String ip, int port, int httpPort) {
        this.ip = ip;
        this.port = port;
        this.httpPort = httpPort;
    }

    public String getIp() {
        return this.ip;
    }

    public int getPort() {
        return this.port;
    }

    public int getHttpPort() {
        return this.httpPort;
    }

    @Override
    public String toString() {
        return new StringBuilder("ServerAddress[ip=").append(ip)
                .append(";port=").append(port).append(",httpPort=")
                .append(httpPort).append("]").toString();
    }
}
