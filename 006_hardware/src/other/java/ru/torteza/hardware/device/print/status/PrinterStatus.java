package ru.torteza.hardware.device.print.status;

/**
 * Mutable status holder. equals and hashCode cover all four flags, so changing a flag on an
 * instance held in a hash-based collection changes its hash.
 */
public class PrinterStatus {
    private boolean online;
    private boolean error;
    private boolean paperEnd;
    private boolean paperNearEnd;

    public PrinterStatus() {
        // The default status is online with no error and paper present, so isWork() returns true
        // for it.
        online = true;
    }

    public PrinterStatus(boolean online, boolean error, boolean paperEnd, boolean paperNearEnd) {
        this.online = online;
        this.error = error;
        this.paperEnd = paperEnd;
        this.paperNearEnd = paperNearEnd;
    }

    /**
     * Определяет, подключён ли принтер.
     *
     * @return <code>true</code> - принтер подключён
     */
    public final boolean isOnline() {
        return online;
    }

    /**
     * Устанавливает статус подключения принтера
     *
     * @param online статус подключения принтера
     */
    public final void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Определяет, имеется ли на принтере какое-то состояние ошибки
     *
     * @return <code>true</code> - состояние ошибки
     */
    public final boolean isError() {
        return error;
    }

    /**
     * Устанавливает сигнал наличия "ошибки" принтера.
     *
     * @param error <code>true</code> - устанавливает сигнал наличия "ошибки" принтера
     */
    public final void setError(boolean error) {
        this.error = error;
    }

    /**
     * Определяет, нет ли бумаги у принтера
     *
     * @return <code>true</code> - нет бумаги
     */
    public final boolean isPaperEnd() {
        return paperEnd;
    }

    /**
     * <code>true</code> - устанавливает сигнал отсутствия бумаги
     *
     * @param paperEnd <code>true</code> - устанавливает сигнал отсутствия бумаги
     */
    public final void setPaperEnd(boolean paperEnd) {
        this.paperEnd = paperEnd;
    }

    /**
     * Определяет, заканчивается ли бумага в принтере.
     *
     * @return <code>true</code> - бумага заканчивается.
     */
    public final boolean isPaperNearEnd() {
        return paperNearEnd;
    }

    /**
     * Устанавливает сигнал того, что бумага в принтере заканчивается.
     *
     * @param paperNearEnd <code>true</code> -  бумага заканчивается.
     */
    public final void setPaperNearEnd(boolean paperNearEnd) {
        this.paperNearEnd = paperNearEnd;
    }

    /**
     * Определяет по статусу, может принтер начать печатать или нет.
     *
     * @return <code>true</code> - принтер подключён, ошибки нет и бумага есть.
     */
    public final boolean isWork() {
        // paperNearEnd does not affect this result. Only being offline, an error or paper end
        // stops printing.
        return isOnline() && !isError() && !isPaperEnd();
    }

    @Override
    public String toString() {
        return "PrinterStatus{" + "online=" + online + ", error=" + error + ", paperEnd=" + paperEnd + ", paperNearEnd=" + paperNearEnd + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof PrinterStatus) {
            PrinterStatus tmp = (PrinterStatus) obj;

            return tmp.online == this.online && tmp.error == this.error && tmp.paperEnd == this.paperEnd && tmp.paperNearEnd == this.paperNearEnd;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Each flag is folded in with multiplier 67, starting from 7. For the default status
        // (online only) this gives 470, 31490, 2109830 and then 141358610, which still fits in an
        // int.
        int hash = 7;
        hash = 67 * hash + (this.online ? 1 : 0);
        hash = 67 * hash + (this.error ? 1 : 0);
        hash = 67 * hash + (this.paperEnd ? 1 : 0);
        hash = 67 * hash + (this.paperNearEnd ? 1 : 0);
        return hash;
    }
}
