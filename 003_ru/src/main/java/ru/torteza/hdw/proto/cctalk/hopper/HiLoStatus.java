/*
 * Immutable holder of four flags that HopperCommands.readHiLoStatus decodes from one reply byte:
 * two report the fill level and two report whether the low and high level sensors exist.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

public final class HiLoStatus {
    private final boolean nearEmpty;
    private final boolean nearFull;
    private final boolean lowSensorSupport;
    private final boolean highSensorSupport;

    /**
     * The four flags are stored exactly as passed, with no check made between them.
     */
    public HiLoStatus(boolean nearEmprty, boolean nearFull, boolean lowSensorSupport, boolean highSensorSupport) {
        this.nearEmpty = nearEmprty;
        this.nearFull = nearFull;
        this.lowSensorSupport = lowSensorSupport;
        this.highSensorSupport = highSensorSupport;
    }

    private boolean getNearEmpty(){
        return nearEmpty;
    }

    private boolean getNearFull(){
        return nearFull;
    }

    private boolean getHighSensorSupport(){
        return highSensorSupport;
    }

    private boolean getLowSensorSupport(){
        return lowSensorSupport;
    }
    
    @Override
    public final String toString() {
        return "HiLoStatus{" + "nearEmprty=" + nearEmpty + ", nearFull=" + nearFull + ", lowSensorSupport=" + lowSensorSupport + ", highSensorSupport=" + highSensorSupport + '}';
    }
}
