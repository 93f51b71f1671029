/*
 * Answers each info query by writing a fixed two-byte request to a bidirectional port and turning
 * the reply bytes into a string with the platform default charset.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public final class PosInfoReader2 implements PosInfoProvider {
    private final BidirectionPort port;

    public PosInfoReader2(BidirectionPort port) {
        if (port == null)
            throw new NullPointerException("BidirectionPort is null");
        this.port = port;
        // Set once in the constructor, so every later exchange uses this read timeout.
        port.setTimeout(1000);
    }

    @Override
    public final String getModelName() throws IOException {
        return new String(exchange((byte) 29, (byte) 0xe3));
    }

    @Override
    public final String getSerialNumber() throws IOException {
        return new String(exchange((byte) 29, (byte) 0xe2));
    }

    @Override
    public final String getFirmwareVersion() throws IOException {
        return new String(exchange((byte) 29, (byte) 0xe4));
    }

    @Override
    public final String getDateTime() throws IOException {
        return new String(exchange((byte) 29, (byte) 0xe5));
    }

    /**
     * Выполняет запрос к принтеру.
     *
     * @param answer параметры запроса (байты)
     * @return ответное сообщение в виде массива байтов
     */
    private byte[] exchange(byte... answer) throws IOException {
        // The varargs bytes are sent as the request, whatever the parameter name says; a reply of
        // 12 bytes is then tried.
        port.write(answer);

        byte[] data;
        // A null from tryRead becomes the string "-", so callers get a placeholder instead of null
        // or an exception.
        if ((data = port.tryRead(12)) == null) {
            return "-".getBytes();
        }

        return data;
    }
}
