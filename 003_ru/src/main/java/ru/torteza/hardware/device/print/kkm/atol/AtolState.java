package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Носитель состояния принтера, содержащий общий статус принтера.<br/>
 * Значение - битовая маска размером в 1 байт.
 */
public final class AtolState {
    /** Режим. */
    private int mode;
    /** Подрежим. */
    private int submode;
    /** Состояние. */
    private int status;

    /**
     * Возвращает режим.
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Устанавливает режим.
     *
     * @param mode режим
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Возвращает состояние.
     *
     * @return status
     */
    private int getStatus() {
        return status;
    }

    /**
     * Устанавливает состояние.
     *
     * @param status состояние
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Возвращает подрежим.
     *
     * @return submode
     */
    public int getSubmode() {
        return submode;
    }

    /**
     * Устанавливает подрежим.
     *
     * @param submode подрежим
     */
    public void setSubmode(int submode) {
        this.submode = submode;
    }


    /**
     * Всё в норме.
     *
     * @return boolean
     */
    public boolean isStatusOk() {
        // True only when every bit is clear; a set bit without a named check also counts as not
        // OK.
        return status == 0;
    }

    /**
     * Нет бумаги.
     *
     * @return boolean
     */
    public boolean isBit0Set() {
        // Mask 0x01. For status 0x03 this returns true, and isBit1Clear returns false.
        return (status & (1 << 0)) > 0;
    }

    /**
     * Бит 1 состояния сброшен.
     *
     * @return boolean
     */
    public boolean isBit1Clear() {
        // Mask 0x02; AtolPrinter reports the printer online when this returns true.
        return (status & (1 << 1)) == 0;
    }

    /**
     * Бит 2 состояния сброшен.
     *
     * @return boolean
     */
    private boolean isBit2Clear() {
        return (status & (1 << 2)) == 0;
    }

    /**
     * Бит 3 состояния сброшен.
     *
     * @return boolean
     */
    private boolean isBit3Clear() {
        return (status & (1 << 3)) == 0;
    }

    /**
     * Бит 4 состояния установлен.
     *
     * @return boolean
     */
    private boolean isBit4Set() {
        return (status & (1 << 4)) > 0;
    }


    @Override
    public boolean equals(Object obj) {
        // Compares mode, submode and status, the same fields hashCode uses; keep the two in sync.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AtolState other = (AtolState) obj;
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
        // For mode 3, submode 0 and status 0: 335 + 3 = 338, then 338 * 67 = 22646, then 22646 *
        // 67 = 1517282.
        int hash = 335 + this.mode;
        hash = 67 * hash + this.submode;
        hash = 67 * hash + this.status;
        return hash;
    }

    @Override
    public String toString() {
        return "AtolState["
                + "mode=" + mode
                + ",submode=" + submode
                + ",status=" + status
                + "]";
    }
}
