/*
 * Models one node in a tree of service types shown as a menu. Each node carries display data
 * (name, image, style, sort order, hotkey, label), texts per language kept in a map, its menu
 * items and its child types. It has no JAXB annotations and is filled through setters. The two
 * getVisible methods build new arrays for display by filtering menu items and child types. The
 * equals and hashCode methods identify a node by its numeric id alone.
 */
package ru.torteza.reference.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;

public class ServiceType implements Serializable {

	static final long serialVersionUID = 2570599596431724224L;
	private int id;
	private String name;
	private String image;
	private String style;
	private short sortOrder;
	/**
	 * Keyed by a string; the setter stores the given map itself, and the getter returns that same
	 * map.
	 */
	private Map<String, ServiceTypeLang> langs;
	private MenuItem[] menuItems;
	private ServiceType[] types;
	private String invitation;
	private ScreenType screenType;
    /**
     * These boxed fields (hotkeyPosition, blocked, label) can be null to mean "not set", unlike
     * hidden, which defaults to false.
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
	
	/**
	 * Makes a parent that holds only children, leaving id and sort order at 0 and name null.
	 */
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

	public MenuItem[] getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuItem[] menuItems) {
		this.menuItems = menuItems;
	}

    @SuppressWarnings("UnusedDeclaration")
    public MenuItem[] getVisibleMenuItems() {
        // A new array is built on each call, so the stored array is never returned. With menuItems
        // null the result is an empty array rather than null. Items whose isHideUnactive() is true
        // are dropped, and the rest keep their order.
        List<MenuItem> visibleItems = new ArrayList<MenuItem>();
        if (menuItems != null) {
            for (MenuItem item:menuItems) {
                if (!item.isHideUnactive()) {
                    visibleItems.add(item);
                }
            }
        } 
        return visibleItems.toArray(new MenuItem[visibleItems.size()]);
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

    public ServiceType[] getVisibleTypes() {
        // As with menu items, the result is always a new array, and it is empty when types is
        // null. For example, children named "Pay" and "#Test", plus one unnamed child with hidden
        // true, give the array ["Pay", the unnamed one].
        List<ServiceType> visibleTypes = new ArrayList<ServiceType>();
        if (types != null) {
            for (ServiceType type:types) {

                // unnamed types are always shown; named ones are skipped when hidden or prefixed with '#'
                if ((type.getName() != null) && (type.getHidden() || type.getName().startsWith("#"))) {
                    continue;
                }
                visibleTypes.add(type);
            }
        } 
        return visibleTypes.toArray(new ServiceType[visibleTypes.size()]);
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

    public void setMenuGroupKeys(List<MenuGroupKey> groupKeys) {
        this.menuGroupKeys = groupKeys;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

		// Two ServiceTypes with the same id are equal even if their names, children or texts
		// differ. Because of instanceof, this also holds for subclass objects.
		if (obj instanceof ServiceType) {
            ServiceType oth = (ServiceType)obj;
            if (this.id == oth.id)
                return true;

		}

		return false;
    }

    @Override
    public int hashCode() {
        // Example: id 3 gives 47 * (47 * 5 + 3) = 47 * 238 = 11186.
        int hash = 5;

        // The hash depends only on id, matching equals, so equal objects always share a hash.
        hash = 47 * hash + this.id;
        hash = 47 * hash;

        return hash;
    }

	@Override
	public String toString() {
		// The langs map prints through each ServiceTypeLang's toString; child types and menu items
		// are not included.
		return "ServiceType[id=" + id + ",name=" + name + ",sort=" + sortOrder + ",lang=" + langs + ",screen=" + screenType +
                ",label=" + label + ",hidden=" + hidden + "]";
	}

}
