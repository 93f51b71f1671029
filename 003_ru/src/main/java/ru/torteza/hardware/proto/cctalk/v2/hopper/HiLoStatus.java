package ru.torteza.hardware.proto.cctalk.v2.hopper;

/**
 * Immutable snapshot of the hopper level-sensor byte. HopperCommands fills it from bits 0, 1, 4
 * and 5 of the first response byte.
 */
public final class HiLoStatus {

    /**
     * Flag Near empty status bit (True if near empty)
     */
    private final boolean nearEmpty;
    /**
     * Flag Near Full status bit (True if hopper near full)
     */
    private final boolean nearFull;
    /**
     * Flag Low level sensor support bit
     */
    private final boolean lowSensorSupport;
    /**
     * Flag High level sensor support bit
     */
    private final boolean highSensorSupport;

    /**
     * The arguments follow bit order: bit 0, bit 1, bit 4, then bit 5.
     */
    public HiLoStatus(boolean nearEmprty, boolean nearFull, boolean lowSensorSupport, boolean highSensorSupport) {
        this.nearEmpty = nearEmprty;
        this.nearFull = nearFull;
        this.lowSensorSupport = lowSensorSupport;
        this.highSensorSupport = highSensorSupport;
    }

    private boolean getNearEmpty() {
        return nearEmpty;
    }

    private boolean getNearFull() {
        return nearFull;
    }

    private boolean getHighSensorSupport() {
        return highSensorSupport;
    }

    private boolean getLowSensorSupport() {
        return lowSensorSupport;
    }

    @Override
    public final String toString() {
        return "HiLoStatus{" + "nearEmprty=" + nearEmpty + ", nearFull=" + nearFull + ", lowSensorSupport=" + lowSensorSupport + ", highSensorSupport=" + highSensorSupport + '}';
    }
    
    
}
