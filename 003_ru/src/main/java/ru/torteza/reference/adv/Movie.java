/*
 * JAXB bean for one advertising video entry, bound field by field to XML attributes and
 * Java-serializable. It has plain accessors for every field except weight, which has only a
 * getter.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A video of the advertising playlist: its file, checksum, service and the days it is shown.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Movie")
public class Movie implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private int id;

    /**
     * Kept as Integer so that a missing sid attribute stays null and can be told apart from a real
     * service id, unlike id, which falls back to 0.
     */
    @XmlAttribute(name = "sid")
    private Integer idService;

    @XmlAttribute(name = "url")
    private String url;

    /**
     * Checksum value for the file named by url, stored as a long; it is 0 when the attribute is
     * absent.
     */
    @XmlAttribute(name = "crc")
    private long crc;

    /**
     * Showing window; each bound is null when its attribute is missing.
     */
    @XmlAttribute(name = "begin")
    private Date begin;

    @XmlAttribute(name = "end")
    private Date end;

    /**
     * How many copies of the movie go into each playlist it matches; 1 when the reference gives none.
     */
    @XmlAttribute(name = "weight")
    private int weight = 1;

    public Movie() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getIdService() {
        return idService;
    }

    public void setIdService(Integer idService) {
        this.idService = idService;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    /**
     * Only JAXB sets weight, by writing the field directly; when the attribute is absent, the
     * initializer's value of 1 remains.
     */
    public int getWeight() {
        return weight;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "Movie{" + "id=" + id + ", idService=" + idService + ", url=" + url + ", crc=" + crc + ", begin=" + begin + ", end=" + end + '}';
    }
}
