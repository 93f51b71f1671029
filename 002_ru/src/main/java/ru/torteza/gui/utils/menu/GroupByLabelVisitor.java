/*
 * Looks for the group whose label equals the given number, storing it and returning false from
 * onGroup on a match; getServiceType stays null until then.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.service.ServiceType;

public class GroupByLabelVisitor extends MenuVisitorAdapter {

    private int label;
    private ServiceType serviceType;

    public GroupByLabelVisitor(int label) {
        this.label = label;
    }

    @Override
    public boolean onGroup(ServiceType st) {
        // The label is a boxed value compared with an int, so it is unboxed; the null test must
        // come first or a group without a label would throw.
        if (st.getLabel() != null && st.getLabel() == label) {
            serviceType = st;
            return false;
        }
        return true;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

}
