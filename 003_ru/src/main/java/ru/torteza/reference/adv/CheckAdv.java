/*
 * Holds one receipt advertisement as a JAXB-bound bean: id, weight, the service fields and
 * thershold come from attributes, while the message text comes from a nested content element.
 * Accessors only read and write fields, apart from langs, which has no setter and is handed out as
 * the live map for callers to fill.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * Содержимое чека.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckAdv")
public class CheckAdv implements Serializable {
    
    /**
     * Changing this number breaks loading of previously serialized instances.
     */
    static final long serialVersionUID = 1286502202171864338L;

    @XmlAttribute(name = "id")
    private int id;

    /**
     * Текст сообщения рекламы на чеке.
     */
    @XmlElement(name = "content")
    private String content;
    
    
    @XmlAttribute(name = "w")
    private int weight;
    
    @XmlAttribute(name = "sid")
    private Integer idService;
    
    /**
     * A list of service ids kept as one raw string; this class neither splits nor parses it, and
     * it is independent of the single idService.
     */
    @XmlAttribute(name = "sids")
    private String serviceIds;
    
    /**
     * Field and XML attribute share the spelling thershold; the annotation fixes the XML name, so
     * renaming the field alone leaves the XML unchanged.
     */
    @XmlAttribute(name = "thershold")
    private int thershold;

    
    /**
     * Created once per instance and never replaced; getLangs returns this same HashMap, so entries
     * callers put there persist and show up in toString.
     */
    private final Map<String, String> langs = new HashMap<String, String>();

    public Map<String, String> getLangs() {
        return langs;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

	public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getServiceIds() {
		return serviceIds;
	}

	public void setServiceIds(String serviceIds) {
		this.serviceIds = serviceIds;
	}

	public int getThershold() {
        return thershold;
    }

    public void setThershold(int thershold) {
        this.thershold = thershold;
    }

    @Override
    public String toString() {
        return "CheckAdv{" + "id=" + id + ", content=" + content + ", weight=" + weight + ", idService=" + idService + ", serviceIds=" + serviceIds + ", thershold=" + thershold + ", langs=" + langs + '}';
    }



    
}
