/*
 * Describes one advertising banner as a Serializable record whose fields map one to one onto short
 * XML attributes such as "pos", "w" and "sid". It holds where and on which interface the banner
 * appears, its target and popup addresses with their crc values, its validity dates, its weight
 * and service links, and display flags. Access is through plain getters and setters, and toString
 * prints every field for logging.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With field-level access, JAXB binds the private fields by their attribute names. Renaming a
 * getter leaves the XML unchanged, while changing an attribute name changes the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Banner")
public class Banner implements Serializable {
    /**
     * Serialization checks this value per class, so sharing the same number with other adv classes
     * does not link them.
     */
    static final long serialVersionUID = 1286502202271864338L;

    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "pos")
    private String position;
    @XmlAttribute(name = "iface")
    private String iface;
    @XmlAttribute(name = "url")
    private String url;
    @XmlAttribute(name = "site")
    private String site;
    @XmlAttribute(name = "begin")
    private Date begin;
    @XmlAttribute(name = "end")
    private Date end;
    /**
     * This is a primitive long, so a missing "crc" attribute reads as 0 rather than null; popupCrc
     * behaves the same way.
     */
    @XmlAttribute(name = "crc")
    private long crc;
    @XmlAttribute(name = "w")
    private int weight;
    /**
     * This is an Integer rather than an int, so a banner without a "sid" attribute keeps null
     * here. idReferService, showTime and label follow the same rule.
     */
    @XmlAttribute(name = "sid")
    private Integer idService;
    @XmlAttribute(name = "referSid")
    private Integer idReferService;
    @XmlAttribute(name = "popupUrl")
    private String popupUrl;
    @XmlAttribute(name = "popupCrc")
    private long popupCrc;
    /**
     * Primitive booleans such as exclusive, through and video read as false when their attribute
     * is missing.
     */
    @XmlAttribute(name = "exclusive")
    private boolean exclusive;
    @XmlAttribute(name = "services")
    private String services;
    @XmlAttribute(name = "st")
    private Integer showTime;
    @XmlAttribute(name = "through")
    private boolean through;
    @XmlAttribute(name = "label")
    private Integer label;
    @XmlAttribute(name = "video")
    private boolean video;

    public Integer getIdReferService() {
        return idReferService;
    }

    public void setIdReferService(Integer idReferService) {
        this.idReferService = idReferService;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }


    public long getPopupCrc() {
        return popupCrc;
    }

    public void setPopupCrc(long popupCrc) {
        this.popupCrc = popupCrc;
    }

    public String getPopupUrl() {
        return popupUrl;
    }

    public void setPopupUrl(String popupUrl) {
        this.popupUrl = popupUrl;
    }

    /**
     * Returns the stored Date reference rather than a copy, so a caller changing it alters this
     * banner. getEnd and the setters share the reference in the same way.
     */
    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getIface() {
        return iface;
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public Integer getShowTime() {
        return showTime;
    }

    public void setShowTime(Integer showTime) {
        this.showTime = showTime;
    }

    public boolean isThrough() {
        return through;
    }

    public void setThrough(boolean through) {
        this.through = through;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Prints all nineteen fields in declaration order, except that through comes before services.
     * Null wrappers and strings appear as "null".
     */
    @Override
    public String toString() {
        return "Banner{" +
                "id=" + id +
                ", position=" + position +
                ", iface=" + iface +
                ", url=" + url +
                ", site=" + site +
                ", begin=" + begin +
                ", end=" + end +
                ", crc=" + crc +
                ", weight=" + weight +
                ", idService=" + idService +
                ", idReferService=" + idReferService +
                ", popupUrl=" + popupUrl +
                ", popupCrc=" + popupCrc +
                ", exclusive=" + exclusive +
                ", through=" + through +
                ", services=" + services +
                ", showTime=" + showTime +
                ", label=" + label +
                ", video=" + video +
                '}';
    }
}
