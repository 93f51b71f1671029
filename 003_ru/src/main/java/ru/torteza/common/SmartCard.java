/*
 * Holds the ATR as a private copy and collects applications in the order they are added, with one
 * of them, or none, marked as selected.
 */
package ru.torteza.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.torteza.emv.EMVApplication;

/**
 * An inserted chip card: its answer to reset, the payment applications found on it, and the one
 * selected.
 */
public class SmartCard {

    private final byte[] atr;
    private final List<EMVApplication> applications = new ArrayList<EMVApplication>();
    private EMVApplication selectedApplication;

    public SmartCard(byte[] atr) {
        // A null ATR becomes an empty array, and a given one is cloned, so later changes to the
        // caller's array don't reach this card.
        this.atr = atr == null ? new byte[0] : atr.clone();
    }

    public byte[] getATR() {
        // Returns a fresh copy on each call, so callers cannot alter the stored ATR.
        return atr.clone();
    }

    public void addApplication(EMVApplication app) {
        applications.add(app);
    }

    public Collection<EMVApplication> getApplications() {
        // Read-only view of the live list: later addApplication calls show through it, but callers
        // cannot add or remove entries.
        return Collections.unmodifiableList(applications);
    }

    public EMVApplication getSelectedApplication() {
        return selectedApplication;
    }

    /**
     * Not checked against the list of applications; null clears the selection.
     */
    public void setSelectedApplication(EMVApplication app) {
        this.selectedApplication = app;
    }
}
