/*
 * Holds one banner's settings as a mutable bean that JAXB fills straight from the attributes of an
 * XML element of type Banner, field by field, so the attribute names in the annotations, not the
 * accessor names, define the XML form. Getters and setters only read and write the fields, with no
 * checks or defaults, and the class can also travel through Java serialization. Boxed Integer
 * fields stay null when their attribute is absent, while primitive fields fall back to 0 or false,
 * which lets callers tell a missing service or show time from a set one.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * XML binding for banner info.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Banner")
public class Banner implements Serializable {
    
    /**
     * Java serialization matches stored streams to this class by this number, so changing it makes
     * previously serialized banners fail to load.
     */
    static final long serialVersionUID = 1286502202271864338L;

    @XmlAttribute(name = "id")
    private int id;

    /**
     * The Java name differs from the XML attribute: pos in XML, position here; the same split
     * holds for w and weight, sid and idService, and st and showTime below.
     */
    @XmlAttribute(name = "pos")
    private String position;

    @XmlAttribute(name = "iface")
    private String iface;

    @XmlAttribute(name = "url")
    private String url;
    
    @XmlAttribute(name = "site")
    private String site;

    /**
     * Begin and end are parsed by JAXB as XML date values, and nothing in this class checks that
     * begin comes before end.
     */
    @XmlAttribute(name = "begin")
    private Date begin;

    @XmlAttribute(name = "end")
    private Date end;

    @XmlAttribute(name = "crc")
    private long crc;

    @XmlAttribute(name = "w")
    private int weight;

    /**
     * Integer rather than int, so an element without sid leaves null here instead of 0; referSid,
     * st and label follow the same rule.
     */
    @XmlAttribute(name = "sid")
    private Integer idService;

    @XmlAttribute(name = "referSid")
    private Integer idReferService;

    @XmlAttribute(name = "popupUrl")
    private String popupUrl;

    @XmlAttribute(name = "popupCrc")
    private long popupCrc;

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
     * Returns the stored Date object itself, so a caller that mutates it changes this banner's
     * begin as well; getEnd behaves the same way.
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

    /**
     * Stores any int, including zero or a negative value; no range is enforced here.
     */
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

	@Override
	public String toString() {
		// Lists every field under its Java name rather than its XML attribute name, so a banner
		// read from w="5" prints as weight=5.
		return "Banner{" + "id=" + id + ", position=" + position + ", iface=" + iface + ", url=" + url + ", site=" + site
				+ ", begin=" + begin + ", end=" + end + ", crc=" + crc + ", weight=" + weight + ", idService="
				+ idService + ", idReferService=" + idReferService + ", popupUrl=" + popupUrl + ", popupCrc="
				+ popupCrc + ", exclusive=" + exclusive + ", through=" + through + ", services=" + services + ", showTime="
				+ showTime + ", label=" + label + ", video=" + video + '}';
	}

    
}
