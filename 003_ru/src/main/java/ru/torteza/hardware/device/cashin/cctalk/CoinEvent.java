/*
 * Immutable credit-buffer entry: type 1 to 254 names a coin slot, and type 0 means sorterPath
 * carries a status code.
 */
package ru.torteza.hardware.device.cashin.cctalk;

public final class CoinEvent {

    private final int type;

    private final int sorterPath;

    public CoinEvent(int type, int sorterPath) {
        this.type = type;
        this.sorterPath = sorterPath;
    }

    public int getType() {
        return type;
    }

    public int getSorterPath() {
        return sorterPath;
    }

    @Override
    public String toString() {
        return "ev[" + type + "->" + sorterPath + ']';
    }
}
