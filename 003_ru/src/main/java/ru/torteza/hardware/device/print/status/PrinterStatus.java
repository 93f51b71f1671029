/*
 * Mutable snapshot of printer state: online, error, paper end and paper near end. isReady combines
 * the flags into one readiness check. equals and hashCode both use all four flags, so two
 * snapshots with the same flags are equal and hash alike.
 */
package ru.torteza.hardware.device.print.status;

public class PrinterStatus {
    private boolean online;
    private boolean error;
    private boolean paperEnd;
    private boolean paperNearEnd;

    /**
     * Starts online, with no error and paper present.
     */
    public PrinterStatus() {
        this.online = true;
    }

    public PrinterStatus(boolean online, boolean error, boolean paperEnd, boolean paperNearEnd) {
        this.online = online;
        this.error = error;
        this.paperEnd = paperEnd;
        this.paperNearEnd = paperNearEnd;
    }

    public final boolean isOnline() {
        return online;
    }

    public final void setOnline(boolean isOnline) {
        this.online = isOnline;
    }

    public final boolean isError() {
        return error;
    }

    public final void setError(boolean hasError) {
        this.error = hasError;
    }

    public final boolean isPaperEnd() {
        return paperEnd;
    }

    public final void setPaperEnd(boolean noPaper) {
        this.paperEnd = noPaper;
    }

    public final boolean isPaperNearEnd() {
        return paperNearEnd;
    }

    public final void setPaperNearEnd(boolean paperNotEnoughPaper) {
        this.paperNearEnd = paperNotEnoughPaper;
    }

    public final boolean isReady() {
        // Paper near end does not block readiness; only being offline, an error or paper end does.
        return online && !error && !paperEnd;
    }

    @Override
    public String toString() {
        return "PrinterStatus{" + "online=" + online + ", error=" + error + ", paperEnd=" + paperEnd + ", paperNearEnd=" + paperNearEnd + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // instanceof also accepts subclasses, since the class is not final.
        if (o instanceof PrinterStatus) {
            PrinterStatus other = (PrinterStatus) o;
            if (other.online == online
                    && other.error == error
                    && other.paperEnd == paperEnd
                    && other.paperNearEnd == paperNearEnd) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With all flags false the result is 7 * 67^4 = 141057847. Each true flag adds 67 raised
        // to the number of flags after it, so paperNearEnd adds 1 and online adds 300763.
        int hash = 7;
        hash = 67 * hash + (this.online ? 1 : 0);
        hash = 67 * hash + (this.error ? 1 : 0);
        hash = 67 * hash + (this.paperEnd ? 1 : 0);
        hash = 67 * hash + (this.paperNearEnd ? 1 : 0);
        return hash;
    }
}
