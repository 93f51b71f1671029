package ru.torteza.reference.menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torteza.reference.service.ScreenType;
import ru.torteza.reference.service.ServiceType;

/**
 * the service menu
 *
 */
public class Menu implements Serializable
{
    /**
     * Bit mask for the flags field. Test it with (getFlags() & USE_HOTKEY_RATES) != 0.
     */
    public static final int USE_HOTKEY_RATES = 0x01;
    
    private static final long serialVersionUID = -8447220616430114608L;
    
    private ServiceType[] types;
    private String iface;
    private String iclass;
    private ScreenType screenType;
    private String menuDesign;
    private int flags;
    /**
     * Boxed, so it can be null when unset.
     */
    private Short autoassignFreeHotkeys;

    /**
     * Returns the menu type.
     *
     * @return the menu type.
     */
    public ScreenType getScreenType()
    {
        return screenType;
    }

    /**
     * Installs the menu type.
     *
     * @param screenType the menu type.
     */
    public void setScreenType(ScreenType screenType)
    {
        this.screenType = screenType;
    }

    /**
     * Returns service types, contained in this menu.
     *
     * @return service type descriptions.
     */
    public ServiceType[] getTypes()
    {
        // Returns the stored array itself, which may be null. Changes to its elements affect this
        // menu.
        return types;
    }
    
    /**
     * Returns visible service types, contained in this menu.
     *
     * @return service type descriptions.
     */
    public ServiceType[] getVisibleTypes()
    {
    	// Always returns a new array, empty rather than null when types is null. A type with a
    	// null name is kept even if hidden. Otherwise hidden types and names starting with "#" are
    	// dropped. A null element in types throws NullPointerException.
    	List<ServiceType> nTypes = new ArrayList<ServiceType>();
    	if(types != null) {
    		for(ServiceType st : types) {
    			if(st.getName() == null || (!st.getHidden() && !st.getName().startsWith("#"))) {
    				nTypes.add(st);
    			}
    		}
    	}
        return nTypes.toArray(new ServiceType[nTypes.size()]);
    }

    /**
     * Establishes service types, contained in this menu.
     *
     * @param types service type descriptions.
     */
    public void setTypes(ServiceType[] types)
    {
        this.types = types;
    }

    public String getIclass()
    {
        return iclass;
    }

    public void setIclass(String iclass)
    {
        this.iclass = iclass;
    }

    public String getIface()
    {
        return iface;
    }

    public void setIface(String iface)
    {
        this.iface = iface;
    }

    public String getMenuDesign()
    {
        return menuDesign;
    }

    public void setMenuDesign(String menuDesign)
    {
        this.menuDesign = menuDesign;
    }

    public int getFlags()
    {
        return flags;
    }
    
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public Short getAutoassignFreeHotkeys()
    {
        return autoassignFreeHotkeys;
    }

    public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys)
    {
        this.autoassignFreeHotkeys = autoassignFreeHotkeys;
    }
    
    @Override
    public String toString()
    {
        // Prints only types and screenType.
        return new StringBuilder("Menu[types=").append(Arrays.toString(types)).append(", screen-type=").append(screenType).append("]").toString();
    }

}
