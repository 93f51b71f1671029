/*
 * Holds a 16-byte copy of a sensor level block and returns one entry per sensor, using the
 * constants below as indices.
 */
package ru.torteza.hardware.device.cdm.f56.response.data;

import ru.torteza.io.util.ByteUtils;

/**
 * Информация об уровне на сенсоре
 *
 */
public class SensorLevelInfo {
    public static final int FDLS1 = 0;
    public static final int FDLS2 = 1;
    public static final int FDLS3 = 2;
    public static final int FDLS4 = 3;
    public static final int FDLS5 = 4;
    public static final int FDLS6 = 5;

    /**
     * Indices 6-14 follow the six FDLS entries; index 15 has no constant.
     */
    public static final int DFSS = 6;
    public static final int REJS = 7;
    public static final int BPS = 8;
    public static final int BRS1 = 9;
    public static final int BRS2 = 10;
    public static final int BRS3 = 11;
    public static final int EJSR = 12;
    public static final int EJSF = 13;
    public static final int BCS = 14;

    private final byte[] register = new byte[16];

    public SensorLevelInfo(byte[] data, int offset) {
        // Copies 16 bytes from offset, so data must hold at least offset+16 bytes or arraycopy
        // throws; later changes to data do not reach this object.
        System.arraycopy(data, offset, register, 0, register.length);
    }

    /**
     *Сообщает уровень на одном из сенсоров устройства
     * @param sensorKey идентификатор сенсора
     * @return значение сенсора
     */
    public int getLevel(int sensorKey) {
        // Keys outside 0..15 throw ArrayIndexOutOfBoundsException.
        return ByteUtils.toByte(register[sensorKey]);
    }
}
