/*
 * Finds the group that holds the given menu item's service. onGroup remembers every group it is
 * given. onMenuItem returns false for an item with the same service id, or whose child services
 * include that id. At that point getServiceType holds the group most recently passed to onGroup.
 */
package ru.torteza.gui.utils.menu;

import org.apache.log4j.Logger;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class GroupByMenuItemVisitor extends MenuVisitorAdapter {

    private MenuItem menuItem;
    private ServiceType serviceType;
    private Logger log;

    public GroupByMenuItemVisitor(MenuItem menuItem) {
        // Rejected up front because onMenuItem reads menuItem's service on every call.
        if (menuItem == null)
            throw new NullPointerException("MenuItem");
        this.menuItem = menuItem;
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        if (mi.getService().getId() == menuItem.getService().getId())
            return false;
        if (mi.getService().getChildServices() != null
                && mi.getService().getChildServices().contains(menuItem.getService().getId()))
            return false;
        return true;
    }

    @Override
    public boolean onGroup(ServiceType st) {
        serviceType = st;
        return true;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

}
