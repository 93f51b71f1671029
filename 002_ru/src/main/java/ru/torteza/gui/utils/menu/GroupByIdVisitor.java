/*
 * Looks for the group whose id equals the given id. onGroup stores a matching group and returns
 * false, and returns true for any other group; getServiceType stays null until a match is seen.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.service.ServiceType;

public class GroupByIdVisitor extends MenuVisitorAdapter {

    private int id;
    private ServiceType serviceType;

    public GroupByIdVisitor(int id) {
        this.id = id;
    }

    @Override
    public boolean onGroup(ServiceType st) {
        if (st.getId() == id) {
            serviceType = st;
            return false;
        }
        return true;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

}
