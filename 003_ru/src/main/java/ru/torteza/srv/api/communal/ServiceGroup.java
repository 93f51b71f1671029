/*
 * Forms one node of a tree: a title attribute, repeated "group" elements bound into nested
 * ServiceGroup children and repeated "service" elements bound into ServiceDescriptor leaves.
 * Walking it means recursing through getGroups and collecting getServices at each level.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of communal services of a payer: its services and sub-groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceGroup")
public class ServiceGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "title")
    private String title;

    /**
     * Stays null when no "group" child is present, so a walk must handle null as well as an empty
     * list.
     */
    @XmlElement(name = "group")
    private List<ServiceGroup> groups;

    @XmlElement(name = "service")
    private List<ServiceDescriptor> services;

    public ServiceGroup() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ServiceGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ServiceGroup> groups) {
        this.groups = groups;
    }

    public List<ServiceDescriptor> getServices() {
        return services;
    }

    public void setServices(List<ServiceDescriptor> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        // Recurses into subgroups and services, printing the whole subtree.
        return "ServiceGroup{" + "title=" + title + ", groups=" + groups + ", services=" + services + '}';
    }
}
