/*
 * Holds a network registration state integer with optional lac and cid strings; the one-argument
 * constructor leaves both null, and toString then prints them as null.
 */
package ru.torteza.hardware.device.modem;

public final class Registration {


    /**
     * These named state values 0 to 5 are private, so getState callers receive only the raw
     * integer.
     */
    private static int NOT_REGISTERED = 0;
    private static int REGISTERED_HOME = 1;
    private static int SEARCHING = 2;
    private static int DENIED = 3;
    private static int UNKNOWN = 4;
    private static int ROAMING = 5;

    private int state;
    private String lac;
    private String cid;

    public Registration(final int state) {
        this.state = state;
    }

    public Registration(final int state, final String lac, final String cid) {
        this.state = state;
        this.lac = lac;
        this.cid = cid;
    }

    public final String getCid() {
        return this.cid;
    }

    public final String getLac() {
        return this.lac;
    }

    public final int getState() {
        return this.state;
    }

    @Override
    public final String toString() {
        return "Registration{" +
                "state=" + state +
                ", lac=" + lac +
                ", cid=" + cid +
                '}';
    }

}
