/*
 * Holds a menu's configuration: service types, interface strings, screen type, design name, a
 * flags bitmask and an optional hotkey auto-assign value. getVisibleTypes builds a filtered copy
 * of the types array and leaves the stored array unchanged, and toString reports only the types
 * and screen type.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torteza.reference.service.ScreenType;
import ru.torteza.reference.service.ServiceType;

public class Menu implements Serializable {

    /**
     * Флаг: использовать ставки для горячих клавиш
     */
    public static final int USE_HOTKEY_RATES = 1;
    private static final long serialVersionUID = -8447220616430114608L;
    private ServiceType[] types;
    private String iface;
    private String iclass;
    private ScreenType screenType;
    private String menuDesign;
    /**
     * Bitmask; test for USE_HOTKEY_RATES with (flags & Menu.USE_HOTKEY_RATES) != 0.
     */
    private int flags;
    private Short autoassignFreeHotkeys;

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements are seen by this
     * menu.
     */
    public ServiceType[] getTypes() {
        return types;
    }
    
    /**
     * Возвращает типы без скрытых и без имён, начинающихся с "#"
     */
    public ServiceType[] getVisibleTypes() {
        List<ServiceType> nTypes = new ArrayList<ServiceType>();
        // A null types array gives an empty array, not null.
        if (types != null) {
            for (ServiceType st : types) {
                // A type with a null name is always kept, even when hidden, because the hidden and
                // "#" checks run only when a name is present.
                if (st.getName() != null) {
                    if (st.getHidden() || st.getName().startsWith("#")) {
                        continue;
                    }
                }
                nTypes.add(st);
            }
        }
        // Original order is kept; types A, hidden B and #C yield [A].
        return nTypes.toArray(new ServiceType[nTypes.size()]);
    }

    public void setTypes(ServiceType[] types) {
        this.types = types;
    }

    public String getIclass() {
        return iclass;
    }

    public void setIclass(String iclass) {
        this.iclass = iclass;
    }

    public String getIface() {
        return iface;
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public String getMenuDesign() {
        return menuDesign;
    }

    public void setMenuDesign(String menuDesign) {
        this.menuDesign = menuDesign;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Short getAutoassignFreeHotkeys() {
        return autoassignFreeHotkeys;
    }

    public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys) {
        this.autoassignFreeHotkeys = autoassignFreeHotkeys;
    }

    @Override
    public String toString() {
        return "Menu[types=" + Arrays.toString(types) + ", screen-type=" + screenType + "]";
    }
}
