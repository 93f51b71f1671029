/*
 * Adapts a non-null ServiceType to both comparison interfaces, taking the hotkey position and the
 * sort order from it.
 */
package ru.torteza.gui.utils.menu.compare;

import ru.torteza.reference.service.ServiceType;

public class GroupComparable implements HotComparable, MenuComparable {
    private ServiceType st;

    public GroupComparable(ServiceType st) {
        if(st == null) {
            throw new NullPointerException();
        }
        this.st = st;
    }

    public ServiceType getServiceType() {
        return st;
    }

    @Override
    public Short getHotPosition() {
        return st.getHotkeyPosition();
    }

    @Override
    public Short getPosition() {
        return st.getSortOrder();
    }

    /**
     * Groups carry no rate, so HotkeyItemComparatorNgRates treats them as unrated and orders them
     * before any rated entry.
     */
    @Override
    public Integer getRate() {
        return null;
    }
}
