package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Состояние ЭКЛЗ: код ошибки и флаги.
 */
public final class EklzState {
    /** Код ошибки. */
    private int error;
    /** Флаги ошибок. */
    private int flags;

    /**
     * Flags stay 0 until setFlags is called. The error code can only be set here because setError
     * is private.
     */
    public EklzState(int error) {
        this.error = error;
    }

    /**
     * Both the error and the flags start at 0.
     */
    public EklzState() {
    }

    /**
     * Возвращает код ошибки.
     *
     * @return код ошибки
     */
    private int getError() {
        return error;
    }

    /**
     * Устанавливает код ошибки.
     *
     * @param error код ошибки
     */
    private void setError(int error) {
        this.error = error;
    }

    /**
     * Возвращает флаги.
     *
     * @return флаги
     */
    private int getFlags() {
        return flags;
    }

    /**
     * Устанавливает флаги.
     *
     * @param flags флаги
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The only outward view of the error and flags, since their getters are private.
     */
    @Override
    public String toString() {
        return "EklzState{"
                + "error=" + error
                + ", flags=" + flags
                + '}';
    }
}
