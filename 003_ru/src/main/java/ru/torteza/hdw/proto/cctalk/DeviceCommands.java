/*
 * Turns ccTalk commands into typed calls: each method sends one header code through
 * CcTalkConnection, which takes care of retries and checksums. The method then decodes the reply
 * bytes into a number, a string or a DataStorage. The run-test methods send with checkSupport set,
 * print any reply in hex to standard output, and return 0 whether or not the device answered.
 */
package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;

/**
 * Команды выполняемые ccTalk устройством
 */
public final class DeviceCommands {

    private CcTalkConnection connection;

    /**
     * @param connection ccTalk соединение
     * @param log        логгер
     */
    public DeviceCommands(CcTalkConnection connection, Logger log) {
        if (connection == null) throw new NullPointerException("ccTalkConnection");
        // The logger is checked for null but is not kept.
        if (log == null) throw new NullPointerException("Logger");

        this.connection = connection;
    }

    /**
     * Предоставляет код продукта
     */
    public final int getProductCode() throws IOException {
        byte[] data = connection.sendCommandWithData(0xF2, null);
        // Reads the first three reply bytes as an unsigned little-endian value, so bytes 01 02 03
        // give 0x030201 = 197121. A reply shorter than three bytes throws
        // ArrayIndexOutOfBoundsException.
        return (0xFF & data[0]) + ((0xFF & data[1]) << 8) + ((0xFF & data[2]) << 16);
    }

    /**
     * Предоставляет версию сборки ПО
     */
    public final String getBuildCode() throws IOException {
        byte[] data = connection.sendCommandWithData(0xF1, null);
        return new String(data);
    }

    /**
     * Предоставляет информацию о памяти
     */
    private DataStorage getDataStorageInfo() throws IOException {
        byte[] data = connection.sendCommandWithData(0xD8, null);
        // Each reply byte is sign-extended, so 0xFF becomes -1.
        return new DataStorage(data[0], data[1], data[2], data[3], data[4]);
    }

    private int runTest196() throws IOException {
        connection.sendCommandChecked(0xC4, true);
        return 0;
    }

    private int runTest197() throws IOException {
        byte[] result = connection.sendCommandChecked(0xC5, true);
        if (result != null) {
            System.out.println(ByteUtil.toHexString(result));
        }
        return 0;
    }

    private int runTest195() throws IOException {
        byte[] result = connection.sendCommandChecked(0xC3, true);
        if (result != null) {
            System.out.println(ByteUtil.toHexString(result));
        }
        return 0;

    }

    private int runTest111() throws IOException {
        byte[] result = connection.exchange(0x6F, new byte[] {(byte) 0xAA, (byte) 0x55, 0, 0, 85, -86}, true, null,
                null);
        if (result != null) {
            System.out.println(ByteUtil.toHexString(result));
        }
        return 0;
    }

}
