/*
 * Callbacks through which decoded device replies reach subscribers: status byte, checksum, serial
 * number, version and data records.
 */
package ru.torteza.hardware.device.print.kkm.micro;

/**
 * Слушатель состояния Касс Машины
 */
public interface KkmListener {
    void onStatus(int status);

    void onCrc(byte[] crc);

    void onSerial(byte[] serial);

    void onVersion(int version, int online);

    void onRecord(byte[] mask, byte[] record);
}
