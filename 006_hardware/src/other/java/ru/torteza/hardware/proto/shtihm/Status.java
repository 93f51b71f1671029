package ru.torteza.hardware.proto.shtihm;

import java.util.Objects;

/**
 * Mutable snapshot holding a bit-flag word, mode and submode codes, and two error codes.
 */
public class Status {

    /**
     * Bit masks, tested as (flags & FLAG_...) != 0. FLAG_HEAD is bit 9, so flags spans more than
     * one byte; e.g. 0x0282 has all three set.
     */
    public final static int FLAG_PAPER_NEAR_END = 0x02;
    public final static int FLAG_PAPER_END = 0x80;
    public final static int FLAG_HEAD = 0x0200;

    /**
     * mode holds one of 0..8, but nothing here enforces the range.
     */
    public final static int MODE_PRINTER_WORK = 0;              //принтер в рабочем режиме
    public final static int MODE_DATA_OUT = 1;                  //выдача данных
    public final static int MODE_CNANGE_OPEN_24H_NOT_END = 2;    //открыта смена, 24 часа не кончились
    public final static int MODE_CNANGE_OPEN_24H_END = 3;        //открыта смена, 24 часа кончились
    public final static int MODE_CNANGE_CLOSE = 4;              //закрыта смена
    public final static int MODE_BLOCK = 5;                     //в режиме блокировки
    public final static int MODE_WAIT_DATE = 6;                 //ожидание подтверждения ввода даты
    public final static int MODE_DECIMAL_POINT = 7;             //ожидание ввода десятичной точки
    public final static int MODE_OPEN_DOC = 8;                  //открытый документ

    /**
     * Submode values 0..5 are likewise unchecked.
     */
    public final static int SUBMODE_WORK = 0;                   //рабочий режим
    public final static int SUBMODE_PAP_OUT_PASSIVE = 1;         //подрежим печати. Идет печать полсе концаемаги. режим пассивной выкладки
    public final static int SUBMODE_PAP_OUT_ACTIVE = 2;         //подрежим печати.Идет печать полсе концаемаги. режим активной выкладки
    public final static int SUBMODE_PRINT_CONTINUE = 3;         //Режим ожидания продолжения печати
    public final static int SUBMODE_PRINT_FR = 4;               //идет печать ФР
    public final static int SUBMODE_PRINT_OP = 5;               //идет печать операции


    private int flags;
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

    /**
     * All five ints must match, and the same fields feed hashCode, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Status) {
            Status s = (Status) obj;
            return (errEklz == s.errEklz) && (errFp == s.errFp) && (flags == s.flags)
                    && (mode == s.mode) && (subMode == s.subMode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(flags, mode, subMode, errFp, errEklz);
    }

    @Override
    public String toString() {
        // %02x pads to two digits only, so wider flags print in full, e.g. 0x282.
        return "Status[flags=" + String.format("0x%02x", flags)
                + ",mode=" + mode
                + ",submode=" + subMode
                + ",err-fm=" + String.format("0x%02x", errFp)
                + ",err-eklz=" + String.format("0x%02x", errEklz)
                + "]";
    }
}
