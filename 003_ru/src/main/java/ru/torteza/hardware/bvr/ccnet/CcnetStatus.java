/*
 * Value object for a status reply, holding the first byte as status and the second as sub-status,
 * both unsigned. Equality and hash use both fields, so two replies compare equal when both bytes
 * match, and toString shows them in hex.
 */
package ru.torteza.hardware.bvr.ccnet;

import ru.torteza.io.ByteUtil;

final class CcnetStatus {
    private final int status;
    private final int subStatus;

    public CcnetStatus(int status, int subStatus) {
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
    public final int hashCode() {
        int hash = 3;
        // Mixes both fields with multiplier 79; status 0x14 and sub-status 0 give (79*3+20)*79 =
        // 20303.
        hash = 79 * hash + this.status;
        hash = 79 * hash + this.subStatus;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final CcnetStatus other = (CcnetStatus) obj;
        if (this.status != other.status) {
            return false;
        }
        if (this.subStatus != other.subStatus) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "CcnetStatus{" + "status=" + ByteUtil.toHexByte(new int[]{status}) + ", subStatus=" + ByteUtil.toHexByte(new int[]{subStatus}) + '}';
    }
}
