/*
 * Holds the mode, submode and status bytes of the device's short-state reply. Methods decode
 * single status bits: bit 0 for paper end, bit 1 for printer disconnected, bit 2 for printer
 * fault, bit 3 for cutter fault and bit 4 for overheat. equals and hashCode use all three fields.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public class TreasurerShortState {
    private int mode;
    private int submode;
    private int status;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStatus() {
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
     * True only when bits 0–6 are all clear. For example, status 0x80 counts as working, but 0x01
     * (paper end) does not.
     */
    public boolean isWork() {
        return (status & 127)==0;
    }
    public boolean isPaperEnd() {
        return (status & 1) > 0;
    }
    /**
     * A set bit means the printer is not connected, so the test is for zero. isPrinterWork and
     * isCutterWork use the same inverted sense.
     */
    public boolean isPrinterConnected() {
        return (status & 2) == 0;
    }
    public boolean isPrinterWork() {
        return (status & 4) == 0;
    }
    public boolean isCutterWork() {
        return (status & 8) == 0;
    }

    public boolean isOverheat() {
        return (status & 16) > 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TreasurerShortState other = (TreasurerShortState) obj;
        if (this.mode != other.mode) {
            return false;
        }
        if (this.submode != other.submode) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + this.mode;
        hash = 67 * hash + this.submode;
        hash = 67 * hash + this.status;
        return hash;
    }

    @Override
    public String toString() {
        return "TreasurerState[mode=" + mode + ",submode=" + submode + ",status=" + status + ']';
    }
}
