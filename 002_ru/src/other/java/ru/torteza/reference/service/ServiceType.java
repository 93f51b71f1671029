/*
 * Describes a service type node in a tree: each instance can hold child types and menu items, and
 * the two getVisible methods filter those children into fresh arrays for display. Localized texts
 * sit in a map of ServiceTypeLang values keyed by string. Identity rests solely on id, which
 * equals and hashCode both use, so id should not change while an instance is in a hash-based
 * collection. Unlike the other classes here, this class carries no JAXB annotations.
 */
package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;

/**
 * Описывает вид услуги
 *
 */
public class ServiceType implements Serializable {

    static final long serialVersionUID = 2570599596431724224L;

    private int id;
    private String name;
    private String image;
    private String style;
    private short sortOrder;
    private Map<String, ServiceTypeLang> langs;
    private MenuItem[] menuItems;
    private ServiceType[] types;
    private String invitation;
    private ScreenType screenType;
    /**
     * hotkeyPosition, blocked and label are boxed, so each can be null to mean unset, whereas
     * sortOrder and hidden default to 0 and false.
     */
    private Short hotkeyPosition;
    private Boolean blocked;
    private String desc;
    private Integer label;
    private boolean hidden;
    private List<MenuGroupKey> menuGroupKeys;

    public ServiceType(String name) {
        this.name = name;
    }

    public ServiceType(ServiceType[] types) {
        this.types = types;
    }

    public ServiceType() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /**
     * Returns the stored array itself, so writes into it change this object; getVisibleMenuItems
     * gives a filtered copy instead.
     */
    public MenuItem[] getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(MenuItem[] menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Keeps, in their original order, the menu items whose isHideUnactive() returns false. When
     * menuItems is null it returns an empty array, never null.
     */
    public MenuItem[] getVisibleMenuItems() {
        List<MenuItem> nTypes = new ArrayList<>();
        if (menuItems != null) {
            for (MenuItem st : menuItems) {
                if (!st.isHideUnactive()) {
                    nTypes.add(st);
                }
            }
        }
        return nTypes.toArray(new MenuItem[nTypes.size()]);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceType[] getTypes() {
        return types;
    }

    /**
     * Keeps a child when its name is null, or when it is not hidden and its name does not start
     * with "#". For children A (shown), #B (shown), C (hidden) and an unnamed hidden one, the
     * result is A and the unnamed one, because a null name skips the hidden check. Order is kept,
     * and the result is a new array that is empty when types is null.
     */
    public ServiceType[] getVisibleTypes() {
        final List<ServiceType> nTypes = new ArrayList<>();
        if (types != null) {
            for (ServiceType st : types) {
                if (st.getName() == null || (!st.getHidden() && !st.getName().startsWith("#"))) {
                    nTypes.add(st);
                }
            }
        }
        return nTypes.toArray(new ServiceType[nTypes.size()]);
    }

    public void setTypes(ServiceType[] types) {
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

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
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

    public List<MenuGroupKey> getMenuGroupKeys() {
        return menuGroupKeys;
    }

    public void setMenuGroupKeys(List<MenuGroupKey> keys) {
        menuGroupKeys = keys;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        // Only id is compared, so two objects with different names or children but the same id are
        // equal; instanceof also lets subclasses match.
        if (obj instanceof ServiceType) {
            ServiceType oth = (ServiceType) obj;
            return id == oth.id;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // For id 3 this gives 47 * 5 + 3 = 238; because it depends on id alone, it stays
        // consistent with equals.
        hash = 47 * hash + this.id;
        return hash;
    }

    @Override
    public String toString() {
        return "ServiceType[id=" + id +
                ",name=" + name +
                ",sort=" + sortOrder +
                ",lang=" + langs +
                ",screen=" + screenType +
                ",label=" + label +
                ",hidden=" + hidden +
                "]";
    }

}
