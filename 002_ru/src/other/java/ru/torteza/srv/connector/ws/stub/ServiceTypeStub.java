/*
 * Describes one service category in a menu tree for JAXB binding and Java serialization: scalar
 * properties become XML attributes, and collections become child elements. The types field holds
 * nested ServiceTypeStub objects, so one instance can carry a whole subtree with menu items at
 * each level. Both menuGroupKeys and langs start as empty collections, but their setters may
 * replace them with null or with a caller-owned collection.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.service.ScreenType;
import ru.torteza.reference.service.ServiceTypeLang;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType")
public class ServiceTypeStub implements Serializable {

    /**
     * Fixes the serialized form's version id, so deserialization does not depend on a computed
     * class hash. Being static, it is not bound by JAXB.
     */
    static final long serialVersionUID = 2570599596431724224L;
    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "invitation")
    private String invitation;
    @XmlAttribute(name = "image")
    private String image;
    @XmlAttribute(name = "style")
    private String style;
    /**
     * A primitive short, so a missing "sort" attribute reads as 0. This is indistinguishable from
     * an explicit sort="0".
     */
    @XmlAttribute(name = "sort")
    private short sortOrder;
    /**
     * Boxed Short, so an absent "hotkeyP" attribute stays null and is not written on marshalling,
     * unlike sortOrder.
     */
    @XmlAttribute(name = "hotkeyP")
    private Short hotkeyPosition;
    @XmlElement(name = "items")
    private MenuItemStub[] menuItems;
    /**
     * Recursive: each "childs" element is another ServiceTypeStub with its own items and childs,
     * so depth follows the XML nesting.
     */
    @XmlElement(name = "childs")
    private ServiceTypeStub[] types;
    @XmlElement(name = "screen_type")
    private ScreenType screenType;
    /**
     * Boxed Boolean, allowing null when "blocked" is absent, whereas hidden below is a primitive
     * that defaults to false.
     */
    @XmlAttribute(name = "blocked")
    private Boolean blocked;
    @XmlAttribute(name = "desc")
    private String desc;
    @XmlAttribute(name = "label")
    private Integer label;
    @XmlAttribute(name = "hidden")
    private boolean hidden;
    /**
     * Initialized to an empty list so a fresh instance has no null here. Each MenuGroupKeyStub is
     * a repeated "groupKeys" element with no wrapper.
     */
    @XmlElement(name = "groupKeys")
    private List<MenuGroupKeyStub> menuGroupKeys = new ArrayList<>();
    /**
     * Has no annotation but is still bound under FIELD access, using the field name "langs" as its
     * element name.
     */
    private Map<String, ServiceTypeLang> langs = new HashMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, ServiceTypeLang> getLangs() {
        return langs;
    }

    public void setLangs(Map<String, ServiceTypeLang> langs) {
        this.langs = langs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MenuItemStub[] getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuItemStub[] menuItems) {
        this.menuItems = menuItems;
    }

    public ServiceTypeStub[] getTypes() {
        return types;
    }

    public void setTypes(ServiceTypeStub[] types) {
        this.types = types;
    }

    public short getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public Short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    /**
     * Named getHidden rather than isHidden. Under FIELD access this has no effect on XML binding.
     */
    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public List<MenuGroupKeyStub> getMenuGroupKeys() {
        return menuGroupKeys;
    }

    public void setMenuGroupKeys(List<MenuGroupKeyStub> menuGroupKeys) {
        this.menuGroupKeys = menuGroupKeys;
    }

    /**
     * Lists selected fields only. Arrays and collections are concatenated through their own
     * toString.
     */
    @Override
    public String toString() {
        return "ServiceTypeStub{" + "id=" + id + ",name=" + name + ",invitation=" + invitation + ",image=" + image + ",sortOrder=" + sortOrder + ",menuItems=" + menuItems + ",types=" + types + ",langs=" + langs + ",label=" + label + ",hidden=" + hidden + " ,groupKeys" + menuGroupKeys + '}';
    }
}
