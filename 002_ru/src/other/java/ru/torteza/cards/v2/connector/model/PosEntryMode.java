/*
 * Pairs how the card number was entered with whether PIN entry was possible at the point of sale.
 * Both parts can be replaced after construction through setters, and neither the constructor nor
 * the setters check for null.
 */
package ru.torteza.cards.v2.connector.model;

public class PosEntryMode {

    /**
     * Entry channel for the card number: manual, magnetic stripe, chip, contactless, contactless
     * magnetic stripe or key entry only.
     */
    public enum PanEntryMode {
        PAN_ENTRY_MODE_MANUAL, PAN_ENTRY_MODE_MAGNETIC, PAN_ENTRY_MODE_ICC,
        PAN_ENTRY_MODE_CONTACTLESS,
        PAN_ENTRY_MODE_CONTACTLESS_MAGNETIC_STRIPE,
        PAN_ENTRY_MODE_KEY_ENTRY_ONLY
    }

    /**
     * Three-way PIN capability: possible, not possible, or unknown.
     */
    public enum PinEntryMode {
        PIN_ENTRY_MODE_UNKNOWN, PIN_ENTRY_MODE_POSSIBLE, PIN_ENTRY_MODE_NOT_POSSIBLE
    }

    private PanEntryMode panEntryMode;
    private PinEntryMode pinEntryMode;


    public PosEntryMode(PanEntryMode panEntryMode, PinEntryMode pinEntryMode) {
        this.panEntryMode = panEntryMode;
        this.pinEntryMode = pinEntryMode;
    }

    public PanEntryMode getPanEntryMode() {
        return panEntryMode;
    }

    public void setPanEntryMode(PanEntryMode panEntryMode) {
        this.panEntryMode = panEntryMode;
    }

    public PinEntryMode getPinEntryMode() {
        return pinEntryMode;
    }

    public void setPinEntryMode(PinEntryMode pinEntryMode) {
        this.pinEntryMode = pinEntryMode;
    }

    @Override
    public String toString() {
        return "PosEntryMode{" +
                "panEntryMode=" + panEntryMode +
                ", pinEntryMode=" + pinEntryMode +
                '}';
    }
}
