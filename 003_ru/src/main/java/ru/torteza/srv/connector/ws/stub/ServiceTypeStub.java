/*
 * Describes one service category for XML transfer. Scalar properties go out as attributes of a
 * ServiceType element, while menu items, child categories, the screen type and group keys become
 * nested elements. Child categories are themselves ServiceTypeStub instances, so a whole hierarchy
 * marshals recursively from one root. The class is also Serializable for Java serialization.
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

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "ServiceType")
public class ServiceTypeStub implements Serializable {
    /**
     * Keeping this value fixed lets instances serialized earlier still deserialize after
     * compatible changes to the class.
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
     * Primitive attributes such as sort, id and hidden are always written and default to 0 or
     * false. The wrapper-typed ones (hotkeyP, blocked, label) are left out when null.
     */
    @XmlAttribute(name = "sort")
    private short sortOrder;

    @XmlAttribute(name = "hotkeyP")
    private Short hotkeyPosition;

    @XmlElement(name = "items")
    private MenuItemStub[] menuItems;

    /**
     * This is the recursive link: each child carries its own items and childs elements, built the
     * same way as this one.
     */
    @XmlElement(name = "childs")
    private ServiceTypeStub[] types;

    @XmlElement(name = "screen_type")
    private ScreenType screenType;// тип отображения

    @XmlAttribute(name = "blocked")
    private Boolean blocked;

    @XmlAttribute(name = "desc")
    private String desc;

    @XmlAttribute(name = "label")
    private Integer label;

    @XmlAttribute(name = "hidden")
    private boolean hidden;

    /**
     * Starts as an empty list so callers can add keys without a null check. An empty list writes
     * no groupKeys elements, and the setter can still replace the list with null.
     */
    @XmlElement(name = "groupKeys")
    private List<MenuGroupKeyStub> menuGroupKeys = new ArrayList<>();

    /**
     * Has no annotation, but field access still binds it under the name langs. Like menuGroupKeys,
     * it starts empty rather than null.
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

    public void setSortOrder(short srn) {
        this.sortOrder = srn;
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

    @Override
    public String toString() {
        // Leaves out style, hotkeyPosition, screenType, blocked and desc, and prints the two
        // arrays as type and hash rather than their contents.
        return "ServiceTypeStub{" +
                "id=" + id +
                ",name=" + name +
                ",invitation=" + invitation +
                ",image=" + image +
                ",sortOrder=" + sortOrder +
                ",menuItems=" + menuItems +
                ",types=" + types +
                ",langs=" + langs +
                ",label=" + label +
                ",hidden=" + hidden +
                " ,groupKeys" + menuGroupKeys +
                '}';
    }

}
