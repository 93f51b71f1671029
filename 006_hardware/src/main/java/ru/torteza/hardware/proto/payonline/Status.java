/*
 * Holds the device's short status as five plain integers: flags, mode, sub-mode and two error
 * codes. Named constants give the known flag bits, modes and sub-modes. Setters store any value
 * without range checks. equals, hashCode and toString all use the same five fields, so two
 * instances filled from identical status values compare equal.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.Objects;

/**
 * Класс, описывающий короткий статус ФР.
 */
public class Status {

    /**
     * Each flag constant is a single bit (0x0002, 0x0080, 0x0200), so a flag is tested with a
     * bitwise AND against the flags field rather than by equality.
     */
    public static final int FLAG_PAPER_NEAR_END = 0x0002;
    public static final int FLAG_PAPER_END = 0x0080;
    public static final int FLAG_HEAD = 0x0200;

    /**
     * Нормальный режим, печать не производится
     */
    public static final int MODE_PRINTER_WORK = 0x00;
    /**
     * Режим выдачи данных
     */
    public static final int MODE_DATA_OUT = 0x01;
    /**
     * Открытая смена, 24 часа не истекли
     */
    public static final int MODE_CNANGE_OPEN_24H_NOT_END = 0x02;
    /**
     * Открытая смена, 24 часа истекли
     */
    public static final int MODE_CNANGE_OPEN_24H_END = 0x03;
    /**
     * Закрытая смена
     */
    public static final int MODE_CNANGE_CLOSE = 0x04;
    /**
     * Блокировка
     */
    public static final int MODE_BLOCK = 0x05;
    /**
     * Ожидание подтверждения ввода даты
     */
    public static final int MODE_WAIT_DATE = 0x06;
    /**
     * Режим разрешения изменения положения десятичной точки
     */
    public static final int MODE_DECIMAL_POINT = 0x07;
    /**
     * Открытый документ
     */
    public static final int MODE_OPEN_DOC = 0x08;

    /**
     * Режим ожидания
     */
    public static final int SUBMODE_WORK = 0x00;
    /**
     * Пассивное отсутствие бумаги
     */
    public static final int SUBMODE_PAP_OUT_PASSIVE = 0x01;
    /**
     * Активное отсутствие бумаги
     */
    public static final int SUBMODE_PAP_OUT_ACTIVE = 0x02;
    /**
     * Печать продолжается
     */
    public static final int SUBMODE_PRINT_CONTINUE = 0x03;
    public static final int SUBMODE_PRINT_FR = 0x04;
    /**
     * Печать операции
     */
    public static final int SUBMODE_PRINT_OP = 0x05;

    private int flags;

    /**
     * Mode and sub-mode are meant to match the MODE_ and SUBMODE_ constants, but values outside
     * those sets are stored as given.
     */
    private int mode;
    private int subMode;

    private int errFp;
    private int errEklz;

    public int getErrEklz() {
        return errEklz;
    }

    public void setErrEklz(int errEklz) {
        this.errEklz = errEklz;
    }

    public int getErrFp() {
        return errFp;
    }

    public void setErrFp(int errFp) {
        this.errFp = errFp;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSubMode() {
        return subMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(obj instanceof Status))
            return false;
        Status s = (Status) obj;
        return errEklz == s.errEklz && errFp == s.errFp && flags == s.flags && mode == s.mode && subMode == s.subMode;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal instances always get equal hash
        // codes.
        return Objects.hash(flags, mode, subMode, errFp, errEklz);
    }

    @Override
    public String toString() {
        // The %02x format sets only a minimum width of two hex digits, so flags 0x0200 prints as
        // 0x200 while 0x02 prints as 0x02; mode and submode are printed in decimal.
        return "Status[" +
                "flags=" + String.format("0x%02x", flags) +
                ",mode=" + mode +
                ",submode=" + subMode +
                ",err-fm=" + String.format("0x%02x", errFp) +
                ",err-eklz=" + String.format("0x%02x", errEklz) +
                ']';
    }

}
