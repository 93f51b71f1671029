/*
 * Finds the group holding a service id. onGroup remembers each group it is given. onMenuItem
 * returns false when an item's service has that id or lists it among its child services, so
 * getServiceType then holds the latest group seen.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class GroupByServiceIdVisitor extends MenuVisitorAdapter {

    private int serviceId;
    private ServiceType serviceType;

    public GroupByServiceIdVisitor(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        if (mi.getService().getId() == serviceId)
            return false;
        if (mi.getService().getChildServices() != null
                && mi.getService().getChildServices().contains(serviceId))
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
