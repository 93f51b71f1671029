/*
 * Looks for the group whose image string equals img, storing it and returning false from onGroup
 * on a match; getServiceType stays null until then.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.service.ServiceType;

public class GroupByLogoVisitor extends MenuVisitorAdapter {

    private  String img;
    private ServiceType st;


    public GroupByLogoVisitor(String img) {
        this.img = img;
    }

    @Override
    public boolean onGroup(ServiceType st) {
        if (st.getImage() != null && st.getImage().equals(img)) {
            this.st = st;
            return false;
        }
        return true;
    }

    public ServiceType getServiceType() {
        return st;
    }
}
