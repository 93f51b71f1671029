/*
 * Turns each reader command into a request sent through the SerialTransport connection and
 * converts the reply into a Response. Replies come from the transport without header or checksum.
 * Byte 0 is the result code, bytes 1 and 2 echo the command and parameter, bytes 3 and 4 hold the
 * status as two hexadecimal characters, and any payload starts at byte 5. Methods that return data
 * copy or decode that payload only when the result is OK. Most calls are one blocking send and
 * read, while startPolling and poll split one command into a write and a later non-blocking read.
 */
package ru.torteza.hardware.crd.sankyo3k5;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.base.ConnectedDevice;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Работа с протоколом обмена данными
 */
final class ReaderProtocol extends ConnectedDevice<SerialTransport> {
    /**
     * The same port the transport uses, kept here for flushing and for poll's check of waiting
     * bytes.
     */
    private SerialPort port;

    public ReaderProtocol(final SerialPort port, final Logger log) {
        super(new SerialTransport(port, log), log);
        this.port = port;
    }

    private synchronized void flushPort() throws IOException {
        port.flush(Flush.RxTx);
    }
    
    //==============================================================================================
    // Device commands
    //==============================================================================================

    //Mode CMD
    public Response setMode(final int mode) throws IOException {
        // The mode is sent with five fixed data bytes and a 2 s reply timeout.
        byte[] res = connection.sendCommandWithTimeout(0x30, mode, new byte[]{0x33, 0x32, 0x34, 0x31, 0x30}, 2000);
        return parseResponse(res);
    }

    public Response<Integer> readStatus(boolean update) throws IOException {
        byte[] res;
        Response<Integer> result;
        res = connection.sendCommand(0x31, 0x31, null); //Функция заставляет опросить состояние датчиков если выставлен бит. Без опроса данные могут быть не верны но на протяжении 500мсек
        result = parseResponse(res);
        if (result.isOk()) {
            // Payload byte 0, read as unsigned, becomes the data value; CardReader tests its bit
            // 0x10.
            result.setData(ByteUtil.toUnsignedInt(res[5]));
        }
        return result;
    }

    public void disconnect() throws IOException {
        // Sends DLE EOT and waits until the device answers with the same two bytes.
        connection.reopen();
    }

    public void startPolling() throws IOException {
        // Waits only for the ACK; the reply frame is left for poll to read.
        connection.writeFrame(0x32, 0x30, null);
    }

    public Response poll() throws IOException {
        // Returns null at once when nothing has arrived, so callers can retry without blocking.
        if (port.avaliable() > 0) {
            byte[] res;
            res = connection.readResponse(0x32, 0x30);
            return parseResponse(res);
        }
        return null;
    }

    public Response capture(final int mode) throws IOException {
        byte[] res;
        // Capture allows up to 10 s for the reply.
        res = connection.sendCommandWithTimeout(0x33, mode, null, 10000);
        return parseResponse(res);
    }

    
    private Response getVersion() throws IOException {
        byte[] res;
        res = connection.sendCommand(0x34, 0x30, null);
        return parseResponse(res);
    }

    public Response setLed(int ledState) throws IOException {
        byte[] res;
        res = connection.sendCommand(0x35, ledState, null);
        return parseResponse(res);
    }

    public Response<byte[]> readTrack(final int trackNo) throws IOException {
        byte[] res;
        Response<byte[]> result;

        res = connection.sendCommand(0x36, trackNo, null);
        result = parseResponse(res);
        if (result.isOk()) {
            // The payload length is the reply length minus 5, so an OK reply without payload gives
            // an empty array.
            final byte[] data = new byte[res.length - 5];
            System.arraycopy(res, 5, data, 0, data.length);
            result.setData(data);
        }
        return result;
    }

    public Response setEnabled(final boolean enable) throws IOException {
        byte[] res;
        // true sends parameter 0x30 and false sends 0x31.
        res = connection.sendCommand(0x3a, enable? 0x30 : 0x31, null);
        return parseResponse(res);
    }

    public Response<String> readVersionString(int type) throws IOException {
        byte[] res;
        Response<String> result;

        res = connection.sendCommand(0x41, type, null);
        result = parseResponse(res);
        if (result.isOk()) {
            // The payload is decoded with the platform default charset.
            result.setData(new String(res, 5, res.length - 5));
        }
        return result;
    }

    private static <T> Response<T> parseResponse(byte[] data) throws IOException {
        // The result is kept unsigned, and the status parses two characters as hexadecimal, so
        // "10" gives 0x10. Non-hex characters throw NumberFormatException, and a reply shorter
        // than 5 bytes throws an IndexOutOfBoundsException.
        byte resultCode = data[0];
        return new Response<>(
                resultCode & 0xff,
                Integer.parseInt(new String(data, 3, 2), 16));
    }

    //Card interface
    public Response<byte[]> readAtr() throws IOException {
        byte[] res;
        Response<byte[]> result;

        int timeout = 2000;
        // The ATR request carries one data byte and a 2 s timeout.
        res = connection.sendCommandWithTimeout(0x49, 0x30, new byte[]{0x35}, timeout);
        result = parseResponse(res);
        if (result.isOk()) {
            final byte[] data = new byte[res.length - 5];
            System.arraycopy(res, 5, data, 0, data.length);
            result.setData(data);
        }
        return result;
    }

    private Response readCardInfo() throws IOException {
        byte[] res;
        res = connection.sendCommand(0x49, 0x31, null);
        return parseResponse(res);
    }

    private Response<byte[]> readAtrData() throws IOException {
        byte[] res;
        Response<byte[]> result;

        // Copies the payload the same way as readAtr, but with parameter 0x38 and the default
        // timeout.
        res = connection.sendCommand(0x49, 0x38, null);
        result = parseResponse(res);
        if (result.isOk()) {
            final byte[] data = new byte[res.length - 5];
            System.arraycopy(res, 5, data, 0, data.length);
            result.setData(data);
        }
        return result;
    }

    private Response<Integer> readCardStatus() throws IOException {
        byte[] res;
        Response<Integer> result;

        res = connection.sendCommand(0x49, 0x32, null);
        result = parseResponse(res);
        if (result.isOk()) {
            result.setData(res[5] & 0xff);
        }
        return result;
    }

    public Response<byte[]> transmitApdu(final byte[] cmd, final int protocol) throws IOException {
        byte[] res;
        Response<byte[]> result;

        // The protocol value shifts the parameter up from 0x33, and the transport then requires
        // the reply to echo this same parameter.
        final int protocolCode = 0x33 + protocol;
        res = connection.sendCommand(0x49, protocolCode, cmd);
        result = parseResponse(res);
        if (result.isOk()) {
            final byte[] apdu = new byte[res.length - 5];
            System.arraycopy(res, 5, apdu, 0, apdu.length);
            result.setData(apdu);
        }
        return result;
    }

}
