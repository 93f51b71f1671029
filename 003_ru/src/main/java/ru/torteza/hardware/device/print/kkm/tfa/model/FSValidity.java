/*
 * A mutable holder for a validity date and two int counts of reregistrations, one available and
 * one carried out. Each field has a public final getter and setter, and toString prints all three.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Date;

public final class FSValidity {

    /**
     * Kept by reference, so changing the caller's Date afterwards changes what this object
     * reports. The field stays null until the setter is called.
     */
    private Date validity;

    /**
     * Reached through getAvailableReregistration and setAvailableReregistration, while toString
     * labels it by the field's own name.
     */
    private int avaliableReregistration;

    private int carriedOutReregistration;

    public final Date getValidity() {
        return validity;
    }

    public final void setValidity(Date validity) {
        this.validity = validity;
    }

    public final int getAvailableReregistration() {
        return avaliableReregistration;
    }

    public final void setAvailableReregistration(int avaliableReregistration) {
        this.avaliableReregistration = avaliableReregistration;
    }

    public final int getCarriedOutReregistration() {
        return carriedOutReregistration;
    }

    public final void setCarriedOutReregistration(int carriedOutReregistration) {
        this.carriedOutReregistration = carriedOutReregistration;
    }

    @Override
    public final String toString() {
        return "FSValidity{" + "validity=" + validity + ", avaliableReregistration="
            + avaliableReregistration + ", carriedOutReregistration="
            + carriedOutReregistration + '}';
    }

}
