/*
 * Holds one ICT004 reply as a status byte and an optional sub-status, both as ints, and compares
 * by both values so that the validator can skip repeated statuses.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

public final class IctStatus {

    private final int status;
    /**
     * Zero when the status carries no second byte.
     */
    private final int subStatus;

    public IctStatus(int status, int subStatus) {
        this.status = status;
        this.subStatus = subStatus;
    }

    public final int getStatus() {
        return status;
    }

    public final int getSubStatus() {
        return subStatus;
    }

    @Override
    public final String toString() {
        // Example: status 0x81 with sub-status 0x42 prints as IctStatus[0x81,0x42].
        return "IctStatus[" + String.format("0x%02x", status) + "," + String.format("0x%02x", subStatus) + "]";
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (object.getClass() != getClass())
            return false;

        IctStatus other = (IctStatus) object;
        return (this.status == other.status && this.subStatus == other.subStatus);

    }

    @Override
    public final int hashCode() {
        int hash = 3;
        // Folds in both fields, matching equals.
        hash = 83 * hash + this.status;
        hash = 83 * hash + this.subStatus;
        return hash;
    }
}
