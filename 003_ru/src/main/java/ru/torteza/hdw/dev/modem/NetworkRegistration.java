/*
 * Immutable network registration result: a state code with an optional lac and cid. The
 * one-argument constructor leaves lac and cid null, and toString prints null for them in that
 * case.
 */
package ru.torteza.hdw.dev.modem;

public final class NetworkRegistration {
    /**
     * Names the state codes 0 to 5 (not registered, home, searching, denied, unknown, roaming);
     * getState returns the raw int rather than one of these names.
     */
    private static int STATE_NOT_REGISTERED = 0;
    private static int STATE_HOME = 1;
    private static int STATE_SEARCHING = 2;
    private static int STATE_DENIED = 3;
    private static int STATE_UNKNOWN = 4;
    private static int STATE_ROAMING = 5;


    private final int state;
    private final String lac;
    private final String cid;

    public NetworkRegistration(int state) {
        this.state = state;
        this.cid = null;
        this.lac = null;
    }

    public NetworkRegistration(int state, String lac, String cid) {
        this.state = state;
        this.lac = lac;
        this.cid = cid;
    }

    public final String getCid() {
        return cid;
    }

    public final String getLac() {
        return lac;
    }

    public final int getState() {
        return state;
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
