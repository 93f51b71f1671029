/*
 * Holds the two unsigned bytes of a status reply, status and sub-status, each 0 to 255, as filled
 * by Id003Validator.readStatus. Equality and the hash use both values, and toString prints them in
 * hex.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

public final class Id003Status {
    private int status;
    private int subStatus;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }

        final Id003Status ulmStatus = (Id003Status) obj;

        return this.status == ulmStatus.status
                && this.subStatus == ulmStatus.subStatus;
    }

    /**
     * Example: status 0x11 with sub-status 0 gives 43 * (43 * 7 + 17) + 0 = 13674.
     */
    @Override public int hashCode() {
        int hash = 7;
        hash = 43 * hash + this.status;
        hash = 43 * hash + this.subStatus;
        return hash;
    }

    @Override public String toString() {
        return String.format("Id003Status[0x%02x,0x%02x]", status, subStatus);
    }
}
