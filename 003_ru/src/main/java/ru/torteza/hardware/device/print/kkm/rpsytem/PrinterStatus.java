package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Calendar;
import java.util.Date;

/**
 * Внутреннее представление текущего состояния печатающего устройства.
 */
public final class PrinterStatus {

    private static int FLAG_A = 0;
    private static int FLAG_B = 2;
    private static int FLAG_C = 3;
    private static int FLAG_D = 4;
    private static int FLAG_E = 6;
    private static int FLAG_F = 8;
    private static int FLAG_G = 24;
    private static int FLAG_H = 40;
    private static int FLAG_I = 56;

    private static int STATE_A = 0;
    private static int STATE_B = 1;
    private static int STATE_C = 2;
    private static int STATE_D = 3;
    private static int STATE_E = 4;
    private static int STATE_F = 5;
    private static int STATE_G = 5;

    private static int MASK_BYTE = 255;

    private static int MODE_A = 0;
    private static int MODE_B = 1;
    private static int MODE_C = 3;
    private static int MODE_D = 7;
    private static int MODE_E = 15;

    private Date date;
    private byte printerState;

    /**
     * Флаги состояния ККМ.
     */
    private int flags;

    /**
     * Режим работы ККМ.
     */
    private int mode;

    /**
     * Целое число, значения которого определяют состояние фискального накопителя в ККМ.
     */
    private int fnLifeState;

    /**
     * Дата состояния.
     * 
     * @return дата в виде объекта
     */
    public final Date getDate() {
        return date;
    }

    /**
     * Установить дату по дню, месяцу и году.
     */
    public final void setDate(final int day, final int month, final int year) {
        // The month goes straight to Calendar, which counts from 0, so setDate(5, 0, 2020) gives 5
        // January 2020. Calendar is lenient by default, so month 12 rolls into the next year.
        Calendar toDate = Calendar.getInstance();
        // Starting from the epoch fixes the time-of-day fields instead of taking the current time.
        // Two calls with the same day, month and year therefore give equal dates.
        toDate.setTimeInMillis(0);
        toDate.set(year, month, day);

        date = toDate.getTime();
    }

    public final byte getPrinterState() {
        return printerState;
    }

    public final void setPrinterState(byte state) {
        this.printerState = state;
    }

    /**
     * Закодированные флаги ПУ.
     * 
     * @return числовое значение кода
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * Передать флаги ПУ.
     * 
     * @param f заданное значение
     */
    public final void setFlags(final int f) {
        this.flags = f;
    }

    /**
     * Код режима выполнения операций.
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * Установить, какой режим работы.
     */
    public final void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * Состояние фискального накопителя.
     */
    public final int getFnLifeState() {
        return fnLifeState;
    }

    /**
     * Установить значение, которое указывает на состояние ФН.
     * 
     * @param fnLifeState заданное значение
     */
    public final void setFnLifeState(int fnLifeState) {
        this.fnLifeState = fnLifeState;
    }

    @Override
    public final boolean equals(final Object another) {
        if (another == null) {
            return false;
        }

        if (another instanceof PrinterStatus) {
            PrinterStatus other = (PrinterStatus) another;

            // Compares dates with null allowed: two null dates count as equal, and one null date
            // never equals a set one.
            if (((date != null) && ((other.date == null) || (!other.date.equals(date)))) || (date == null) && (other.date != null)) {
                return false;
            }

            if ((flags != other.flags) || (mode != other.mode) || (fnLifeState != other.fnLifeState) || (printerState != other.printerState)) {
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = 5;
        result = 29 * result + flags;
        result = 29 * result + mode;
        result = 29 * result + fnLifeState;
        result = 29 * result + printerState;
        result = 29 * result + (date != null ? date.hashCode() : 0);

        return result;
    }

    /**
     * Получить всё, что знает о самом себе.
     * 
     * @return краткое описание объекта
     */
    @Override
    public final String toString() {
        // Flags print as hex with at least two digits, so 10 shows as "0x0a". The date is not
        // printed.
        return "Status[" + "flags=" + String.format("0x%02x", flags) + ',' + "mode=" + mode + ',' + "fnLifeState=" + fnLifeState + ','
                + "PrinterState=" + printerState + ']';
    }
}
