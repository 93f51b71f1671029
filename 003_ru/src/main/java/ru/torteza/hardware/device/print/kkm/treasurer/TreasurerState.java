/*
 * Holds a device's mode, submode and status flag word, with predicates that each test bits of the
 * flags. Equals and hashCode use all three fields.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class TreasurerState {
    // режим
    private int mode;
    // подрежим
    private int submode;

    // флаги
    private int status;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubmode() {
        return submode;
    }

    public void setSubmode(int submode) {
        this.submode = submode;
    }

    /**
     * Ready only when bits 0x01 to 0x40 are all clear, since bit 0x80 and higher are ignored. So
     * status 0x80 is ready, while 0x01 is not ready and is also a warning.
     */
    public boolean isReady() {
        return (status & 0x7F) == 0;
    }

    public boolean isWarning() {
        return (status & 0x01) > 0;
    }

    /**
     * Returns true when bit 0x02 is clear.
     */
    public boolean isOffline() {
        return (status & 0x02) == 0;
    }

    private boolean isPaperOk() {
        return (status & 0x04) == 0;
    }

    private boolean isCoverOk() {
        return (status & 0x08) == 0;
    }

    private boolean isDrawerOpen() {
        return (status & 0x10) > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TreasurerState other = (TreasurerState) obj;
        if (this.mode != other.mode) {
            return false;
        }
        if (this.submode != other.submode) {
            return false;
        }
        if (this.status == other.status) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For mode 1, submode 2 and status 0: 5·67+1 = 336, then 336·67+2 = 22514, then 22514·67+0
        // = 1508438.
        int hash = 5;
        hash = 67 * hash + this.mode;
        hash = 67 * hash + this.submode;
        hash = 67 * hash + this.status;
        return hash;
    }

    @Override
    public String toString() {
        return "TreasurerState[" +
                "mode=" + mode +
                ",submode=" + submode +
                ",status=" + status +
                "]";
    }
}
