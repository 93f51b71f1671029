/*
 * Value pair of a status byte and a substatus byte read from the acceptor; Id003Device compares
 * consecutive instances with equals so that it acts only on changes.
 */
package ru.torteza.hardware.bvr.id003;

public final class Status {

    public Status(int status, int subStatus) {
        this.status = status;
        this.subStatus = subStatus;
    }

    private final int status;
    private final int subStatus;

    public final int getStatus() {
        return status;
    }

    public final int getSubStatus() {
        return subStatus;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj.getClass() != getClass()) return false;
        final Status other = (Status) obj;
        // Equal only when both bytes match, so a change in the substatus alone counts as a new
        // status.
        return this.status == other.status && this.subStatus == other.subStatus;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 43 * hash + this.status;
        hash = 43 * hash + this.subStatus;
        return hash;
    }

    @Override
    public final String toString() {
        // Prints both values as two-digit hex: Status(0x1a, 0) gives Id003Status[0x1a,0x00].
        return String.format("Id003Status[0x%02x,0x%02x]", status, subStatus);
    }

}
