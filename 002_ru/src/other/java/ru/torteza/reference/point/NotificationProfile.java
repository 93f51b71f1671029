/*
 * Carries the settings of one notification profile as JAXB attributes with short names, seven of
 * them prefixed np plus sid for the service. Each field has a plain getter and setter that store
 * and return the value unchanged, and toString joins all eight fields.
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

    /** Идентификатор профиля нотификации */
    @XmlAttribute(name = "npId", required = true)
    private Integer notificationProfileId;

    /** Название профиля нотификации */
    @XmlAttribute(name = "npName", required = true)
    private String name;

    /** Флаг включения/выключения нотификации */
    @XmlAttribute(name = "npNe", required = true)
    private Boolean notificationEnabled;

    /** Шаблон строки, по которой будет сформировано сообщение */
    @XmlAttribute(name = "npT", required = true)
    private String template;

    /** Стоимость уведомления */
    @XmlAttribute(name = "npC", required = true)
    private Integer cost;

    /** Признак формирования операции на основании нотификации */
    @XmlAttribute(name = "npCo", required = true)
    private Boolean createOperation;

    /** Сервис к которому применяется отправка нотификаций */
    @XmlAttribute(name = "sid", required = true)
    private Short serviceId;

    /**
     * Unlike the other fields this is a primitive short, so it has no null state and reads as 0
     * until it is set.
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

    /**
     * Returns the boxed Boolean, which may be null; unboxing it in a condition such as if
     * (p.getNotificationEnabled()) throws NullPointerException when it is null.
     */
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

    /**
     * Cost is an Integer and may be null; code that adds it to a total has to check for null
     * before unboxing it.
     */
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

    /**
     * Quotes name and template; the other fields print as their values or as null.
     */
    @Override
    public String toString() {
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
