/*
 * A mutable holder for a font size, a retract flag and free text. Values go in through the public
 * setters and can be seen from outside only through toString.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class PrintParams {

    private int fontSize;

    private boolean retract;

    /**
     * When the text is left unset it stays null, and toString prints the literal word "null" in
     * its place.
     */
    private String additionalText;

    private int getFontSize() {
        return fontSize;
    }

    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    private boolean getRetract() {
        return retract;
    }

    public final void setRetract(boolean retract) {
        this.retract = retract;
    }

    private String getAdditionalText() {
        return additionalText;
    }

    public final void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    @Override
    public final String toString() {
        return "PrintParams{" + "fontSize=" + fontSize + ", retract=" + retract
            + ", additionalText=" + additionalText + '}';
    }
}
