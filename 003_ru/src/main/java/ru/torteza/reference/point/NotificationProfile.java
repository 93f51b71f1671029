/*
 * Holds a notification profile's settings as XML attributes on one element. It has plain getters
 * and setters and performs no checks of its own. Point carries one as its nested "np" element.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationProfile")
public class NotificationProfile implements Serializable {


    static final long serialVersionUID = 2440727064982518595L;

    /**
     * required = true marks each attribute as mandatory in a schema generated from this class. The
     * wrapper field types still let null be stored through the setters.
     */
    @XmlAttribute(name = "npId", required = true)
    private Integer notificationProfileId;

    @XmlAttribute(name = "npName", required = true)
    private String name;

    @XmlAttribute(name = "npNe", required = true)
    private Boolean notificationEnabled;

    @XmlAttribute(name = "npT", required = true)
    private String template;

    /**
     * Because cost is an Integer, an absent cost (null) stays distinct from a cost of 0.
     */
    @XmlAttribute( name = "npC", required = true)
    private Integer cost;

    @XmlAttribute(name = "npCo", required = true)
    private Boolean createOperation;

    @XmlAttribute(name = "sid", required = true)
    private Short serviceId;

    /**
     * Unlike the other fields, type is a primitive short. It can never be null and is 0 on a new
     * instance until set.
     */
    @XmlAttribute(name = "npType", required = true)
    private short type;

    public Integer getNotificationProfileId() {
        return notificationProfileId;
    }

    public void setNotificationProfileId(Integer notificationProfileId) {
        this.notificationProfileId = notificationProfileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(Boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Boolean getCreateOperation() {
        return createOperation;
    }

    public void setCreateOperation(Boolean createOperation) {
        this.createOperation = createOperation;
    }

    public Short getServiceId() {
        return serviceId;
    }

    public void setServiceId(Short serviceId) {
        this.serviceId = serviceId;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, including the template text, with no masking.
        return "NotificationProfile{" +
                "notificationProfileId=" + notificationProfileId +
                ", name='" + name + '\'' +
                ", notificationEnabled=" + notificationEnabled +
                ", template='" + template + '\'' +
                ", cost=" + cost +
                ", createOperation=" + createOperation +
                ", serviceId=" + serviceId +
                ", type=" + type +
                '}';
    }
}
