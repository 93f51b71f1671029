package ru.torteza.hardware.proto.payonline;

import java.util.Objects;

/**
 * Короткий статус ккм, возвращаемый в качестве данных большинством
 * успешных команд. Содержит флаги состояния ККМ, режим и подрежим,
 * а также коды ошибок ФП и ЭКЛЗ.
 * <p>
 * Данные об ошибке возвращаются в формате HEX (код ошибки в виде
 * однобайтной целочисленной переменной). Не путать с кодом ошибки
 * при передаче пакета.
 */
public final class DeviceStatus2 {
    /**
     * FLAG_512 is 0x0200, so flags can use bits above the low byte.
     */
    private static int FLAG_2 = 2;
    private static int FLAG_128 = 0x80;
    private static int FLAG_512 = 0x0200;    
    private static int STATE_0 = 0;
    private static int STATE_1 = 1;
    private static int STATE_2 = 2;
    private static int STATE_3 = 3;
    private static int STATE_4 = 4;
    private static int STATE_5 = 5;
    private static int STATE_6 = 6;
    private static int STATE_7 = 7;
    private static int STATE_8 = 8;
    private static int SUBSTATE_0 = 0;
    private static int SUBSTATE_1 = 1;
    private static int SUBSTATE_2 = 2;
    private static int SUBSTATE_3 = 3;
    private static int SUBSTATE_4 = 4;
    private static int SUBSTATE_5 = 5;

    private int flags;
    private int mode;
    private int subMode;
    /**
     * errFp and errEklz have private getters. Outside the class they are seen only through
     * toString, equals and hashCode.
     */
    private int errFp;

    private int errEklz;

    /**
     * Код ошибки ЭКЛЗ.
     * @return код ошибки ЭКЛЗ.
     */
    private int getErrEklz() {
        return errEklz;
    }

    /**
     * Установить код ошибки ЭКЛЗ.
     * @param errEklz код ошибки ЭКЛЗ.
     */
    public final void setErrEklz(final int errEklz) {
        this.errEklz = errEklz;
    }

    /**
     * Код ошибки ФП.
     *
     * @return код ошибки ФП
     */
    private int getErrFp() {
        return errFp;
    }

    /**
     * Установить код ошибки ФП.
     *
     * @param errFp код ошибки ФП
     */
    public final void setErrFp(final int errFp) {
        this.errFp = errFp;
    }

    /**
     * Получить флаги состояния ккм.
     *
     * @return флаги состояния ККМ
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * Установить флаги состояния ккм.
     *
     * @param flags флаги состояния ККМ
     */
    public final void setFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * Получить код режима ККМ. В зависимости от этого значения можно
     * определить готовность ККМ к выполнению запрошенной комманды.
     *
     * @return режим
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Установить режим ККМ.
     *
     * @param mode код режима
     */
    public final void setMode(final int mode) {
        this.mode = mode;
    }

    /**
     * Mode 4 with submode 0 is the state ReadyWaiter waits for.
     */
    public final int getSubMode() {
        return subMode;
    }

    /**
     * Установить код подрежима ККМ.
     *
     * @param subMode код подрежима ККМ
     */
    public final void setSubMode(final int subMode) {
        this.subMode = subMode;
    }
    
    
    /**
     * Compares all five fields, the same set that hashCode uses, so equal objects have equal
     * hashes.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof DeviceStatus2) {
            DeviceStatus2 ds = (DeviceStatus2) obj;
            if (errEklz != ds.errEklz
                    || errFp != ds.errFp
                    || flags != ds.flags
                    || mode != ds.mode
                    || subMode != ds.subMode) {
                return false;
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(flags, mode, subMode,errFp,errEklz);
    }

    @Override
    public final String toString() {
        // %02x sets only a minimum width: 0x0200 in flags prints as 0x200, while 5 prints as 0x05.
        return "Status["
                + "flags=" + String.format("0x%02x", flags)
                + ",mode=" + mode
                + ",submode=" + subMode
                + ",err-fm=" + String.format("0x%02x", errFp)
                + ",err-eklz=" + String.format("0x%02x", errEklz)
                + "]";
    }
}
