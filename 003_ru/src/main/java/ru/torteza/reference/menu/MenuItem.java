package ru.torteza.reference.menu;

import java.io.Serializable;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

/**
 * the element of the service menu.
 */
public class MenuItem implements Serializable 
{
    /**
     * Bit flags combined with OR into the flags field. The specialButton boolean is kept
     * separately from FLAG_SPEC_BUTTON.
     */
    public static final short FLAG_SPEC_BUTTON = 0x0001;
    public static final short FLAG_ONLINE_ON_FAIL = 0x0002;
    
    static final long serialVersionUID = 2440727064982518595L;

    // уникальный код пункта меню
    private int idMenuItem;
    // услуга
    private Service service;
    // комиссия
    private Commission commission;
    // находится ли в нависающем меню
    private boolean hotKey;
    // позиция в нависающем меню
    private Short hotkeyPosition;
    // необходимо ли проверять чек после оплаты
    private boolean verify;
    // большая кнопка?
    private boolean specialButton;
    // порядок отображения услуги в меню
    private short sortOrder;
    // флаги, см.: FLAG_
    private short flags;
    // допустимые купюры
    private CashUnit[] units;
    
    private MenuItemSchedule[] schedules;
    
    private boolean hideUnactive;
    
    private boolean ignoreMinMaxCommission;
    
    private CashUnitProfile cashUnitProfile;
    
    private Integer rate;
    
    private String screenType;
    
    private String decor;

    public MenuItem()
    {
    }

    /**
     * the copy constructor constructor
     *
     * @param oth menu item to copy
     */
    public MenuItem(MenuItem oth)
    {
        this.idMenuItem = oth.idMenuItem;
        this.service = oth.service;
        this.commission = oth.commission;
        this.hotKey = oth.hotKey;
        this.hotkeyPosition = oth.hotkeyPosition;
        this.verify = oth.verify;
        this.specialButton = oth.specialButton;
        this.sortOrder = oth.sortOrder;
        this.flags = oth.flags;
        this.units = oth.units;
        this.schedules = oth.schedules;
        this.hideUnactive = oth.hideUnactive;
        this.ignoreMinMaxCommission = oth.ignoreMinMaxCommission;
        this.rate = oth.rate;
        this.cashUnitProfile = oth.cashUnitProfile;
        this.screenType = oth.screenType;
        this.decor = oth.decor;
    }

    /**
     * Returns unique menu item ID. This ID can be used to identify MenuItem
     * within one menu.
     *
     * @return menu item ID
     */
    public int getIdMenuItem()
    {
        return idMenuItem;
    }

    /**
     * Installs unique menu item ID.
     */
    public void setIdMenuItem(int idMenuItem)
    {
        this.idMenuItem = idMenuItem;
    }

    /**
     * returns the commission used withthis service.
     *
     * @return commission used withthis service
     */
    public Commission getCommission()
    {
        return commission;
    }

    /**
     * establishes the commission to be used withthis service.
     *
     * @param commission
     */
    public void setCommission(Commission commission)
    {
        this.commission = commission;
    }

    public boolean isHotKey()
    {
        return hotKey;
    }

    public void setHotKey(boolean hotKey)
    {
        this.hotKey = hotKey;
    }

    public Service getService()
    {
        return service;
    }

    public void setService(Service service)
    {
        this.service = service;
    }

    public CashUnit[] getUnits()
    {
        return units;
    }

    public void setUnits(CashUnit[] units)
    {
        this.units = units;
    }

    public boolean isVerify()
    {
        return verify;
    }

    public void setVerify(boolean verify)
    {
        this.verify = verify;
    }

    public boolean isSpecialButton()
    {
        return specialButton;
    }

    public void setSpecialButton(boolean specialButton)
    {
        this.specialButton = specialButton;
    }

    public short getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder)
    {
        this.sortOrder = sortOrder;
    }
    
    public short getFlags()
    {
        return flags;
    }
    
    public void setFlags(short flags)
    {
        this.flags = flags;
    }

    /**
     * Null when no hotkey position is set.
     */
    public Short getHotkeyPosition()
    {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(Short hotkeyPosition)
    {
        this.hotkeyPosition = hotkeyPosition;
    }

    public MenuItemSchedule[] getSchedules()
    {
        return schedules;
    }

    public void setSchedules(MenuItemSchedule[] schedules)
    {
        this.schedules = schedules;
    }

    public boolean isHideUnactive()
    {
        return hideUnactive;
    }

    public void setHideUnactive(boolean hideUnactive)
    {
        this.hideUnactive = hideUnactive;
    }

    public boolean isIgnoreMinMaxCommission()
    {
        return ignoreMinMaxCommission;
    }

    public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission)
    {
        this.ignoreMinMaxCommission = ignoreMinMaxCommission;
    }

    public CashUnitProfile getCashUnitProfile()
    {
        return cashUnitProfile;
    }

    public void setCashUnitProfile(CashUnitProfile cashUnitProfile)
    {
        this.cashUnitProfile = cashUnitProfile;
    }

    public Integer getRate()
    {
        return rate;
    }

    public void setRate(Integer rate)
    {
        this.rate = rate;
    }

    public String getScreenType()
    {
        return screenType;
    }

    public void setScreenType(String screenType)
    {
        this.screenType = screenType;
    }

    public String getDecor()
    {
        return decor;
    }

    public void setDecor(String decor)
    {
        this.decor = decor;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final MenuItem other = (MenuItem) obj;
        // A positive id on either side decides equality on its own, and service and commission are
        // then ignored. Ids of 0 or below fall through to the field comparison.
        if (idMenuItem > 0 || other.idMenuItem > 0)
        {
            if (idMenuItem == other.idMenuItem)
                return true;
            return false;
        }
        // Equal when both fields refer to the same object, including both null, or when equals
        // holds.
        if (this.service != other.service && (this.service == null || !this.service.equals(other.service)))
        {
            return false;
        }
        if (this.commission != other.commission && (this.commission == null || !this.commission.equals(other.commission)))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Depends on a positive id, otherwise only on service. Changing service while the item
        // sits in a hash-based collection makes it unfindable there.
        int hash = 7;
        if (idMenuItem > 0)
            return 71 * hash + idMenuItem;
        hash = 71 * hash + (this.service != null ? this.service.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString()
    {
        // Leaves out the id, flags and schedules.
        return new StringBuilder("MenuItem[service=").append(service).append(",comission=").append(commission).append(",sort=").append(sortOrder).append(",cashUnitProfile=").append(cashUnitProfile).append(",screenType = ").append(screenType).append(",decor = ").append(decor).append("]").toString();
    }
}
