/*
 * Map key used by the payout strategies. It identifies a coin kind by type and nominal and carries
 * an optional attached object that equality, hashing and toString all ignore.
 */
package ru.torteza.hardware.device.hopper.payout;

public final class Denomination2 {
    private static int zeroValue = 0;
    private static int oneValue = 1;
    private int type = 1;
    private int nominal;
    private Object object;

    public Denomination2(int type, int nominal) {
        this.nominal = nominal;
    }

    public Denomination2(int type, int nominal, Object object) {
        this.nominal = nominal;
        this.object = object;
    }

    public final int getNominal() {
        return nominal;
    }

    public final int getType() {
        return type;
    }

    public final Object getObject() {
        return object;
    }

    @Override
    public final String toString() {
        return "Denomination{"
                + "type=" + type
                + ", nominal=" + nominal
                + '}';
    }

    /**
     * Equality uses only type and nominal and requires exactly the same class. Two instances that
     * differ only in their attached object therefore collapse into one map key.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Denomination2 other = (Denomination2) obj;
        if (this.type != other.type) {
            return false;
        }
        return (this.nominal == other.nominal);
    }

    /**
     * Stays consistent with equals because it mixes the same two fields. For type 1 and nominal 10
     * it gives (7*41+1)*41+10 = 11818.
     */
    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 41 * hash + this.type;
        hash = 41 * hash + this.nominal;
        return hash;
    }
}
