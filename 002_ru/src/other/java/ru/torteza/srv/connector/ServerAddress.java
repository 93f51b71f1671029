/*
 * Describes one server host as an IP string plus two ports, bound to the XML attributes ip, port
 * and httpPort through JAXB field access. The empty constructor lets JAXB create instances before
 * it fills the fields. There are no setters, so after construction the values change only through
 * JAXB or Java deserialization, whose stream identity the fixed serialVersionUID pins.
 */
package ru.torteza.srv.connector;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Класс для описания хоста сервера
 *
 * @see ServerInterface
 */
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
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getHttpPort() {
        return httpPort;
    }

    @Override
    public String toString() {
        return "ServerAddress[ip=" + ip + ";port=" + port + ",httpPort=" + httpPort + "]";
    }
}
