/*
 * Frames commands for a bill validator, writes them to a serial port and reads back one
 * CRC-checked reply, retrying on I/O errors. A request is byte 2, address 3, a length byte, the
 * command, any data and a two-byte CRC; a reply is found by hunting for byte 2, then reading its
 * address, length and remaining bytes. Attempt count and timeouts are fields kept across calls,
 * and a failed attempt waits a random time below attemptsTimeout and reopens the port before
 * retrying. A rejected command surfaces as WrongCommandException from sendCommandEx, which the
 * sendCommand overloads rewrap as IOException.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.hdw.WrongCommandException;

public class CcnetConnection {

    public static final byte CMD_POLL = 0x33;
    public static final byte CMD_RESET = 0x30;
    public static final byte CMD_STATUS = 0x31;
    public static final byte CMD_SECURE = 0x32;

    public static final byte CMD_ENABLE = 0x34;
    public static final byte CMD_DISABLE = 0x34;
    public static final byte CMD_STACK = 0x35;
    public static final byte CMD_RETURN = 0x36;
    public static final byte CMD_IDENTIFICATION = 0x37;

    public static final byte CMD_BILLTABLE = 0x41;
    public static final byte CMD_UPDATE_MODE = 0x50;
    /**
     * At most 20 bytes are read while hunting for the start byte; a 21st read ends the attempt
     * even if it is byte 2.
     */
    private static final int MAX_LEN = 20;
    private SerialPort port;
    private int attempts = 5;
    private int attemptsTimeout = 3000;
    /**
     * Defaults: 5 attempts, back-off below 3000 ms, and ioTimeout applies only to the wait for the
     * start byte.
     */
    private int ioTimeout = 1500;
    private final Logger log = Logger.getLogger("cashin");

    public CcnetConnection(SerialPort port) {
        log.setAdditivity(false);
        if (port == null) {
            throw new IllegalArgumentException("Порт нужен");
        }
        // The port is closed here, so open() must run before any command.
        port.close();
        this.port = port;
    }

    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    public void close() {
        port.close();
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    public int getIoTimeout() {
        return ioTimeout;
    }

    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null, true);
    }

    public final byte[] sendCommand(byte cmd, byte[] data) throws
            IOException {
        return sendCommand(cmd, data, true);
    }

    public final byte[] sendCommand(byte cmd, byte[] data, boolean sendAns)
            throws IOException {
        try {
            return sendCommandEx(cmd, data, sendAns);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    public final byte[] sendCommandEx(byte cmd, byte[] data, boolean sendAns)
            throws IOException, WrongCommandException {

        Exception lastEx = null;
        // Built once, so every attempt resends identical bytes.
        byte[] reqeust = formMessage(cmd, data);
        for (int i = 0; i < attempts; i++) {
            try {
                port.setTimeout(ioTimeout);
                port.write(reqeust);
                byte[] rdata;
                int k = 0;

                do {
                    rdata = port.read(1);
                    k++;
                    if (k > MAX_LEN) {
                        throw new IOException("Стартовый байт не найден");
                    }
                } while (rdata[0] != 2);
                byte sync = rdata[0];

                // Address and length must then each arrive within 100 ms.
                port.setTimeout(100);
                rdata = port.read(1);
                byte address = rdata[0];
                rdata = port.read(1);
                // The length counts the whole reply, header and CRC included.
                int len = ByteUtils.toByte(rdata[0]);
                if (len < 4) {
                    throw new IOException("Wrong answer len=" + len);
                }

                // The rest gets 2000 ms plus 125 ms per length unit: a 10-byte reply allows 3250
                // ms for its last 7 bytes.
                port.setTimeout(2000 + len * 125);

                rdata = port.read(len - 3);

                byte[] response = new byte[len];
                response[0] = sync;
                response[1] = address;
                response[2] = ByteUtils.toByte(len);
                System.arraycopy(rdata, 0, response, 3, len - 3);

                // On a bad CRC, after 20 ms a packet with command byte 0xFF goes back if sendAns
                // is set, and the attempt fails into the retry path; lengths 4 and 5 always fail
                // here unless the check is skipped.
                if (!needSkipCrc(cmd, data) && !checkCrc16(response)) {
                    Thread.sleep(20);
                    if (sendAns) {
                        port.write(formMessage((byte) 0xFF, null));
                    }
                    throw new IOException(
                            "Контрольная сумма входящего пакета не совпала");
                }
                // проверка контр.суммы исходящего пакета
                if (response.length == 6 && ((response[3] & 0xFF) == 0xFF)) {
                    throw new IOException(
                            "Контрольная сумма исходящего пакета не совпала");
                }

                if (response.length == 6 && ((response[3] & 0xFF) == 0x30)) {
                    throw new WrongCommandException();
                }

                // The acknowledgement, a packet with command byte 0, goes out only after the reply
                // passed every check.
                if (sendAns) {
                    port.write(formMessage((byte) 0, null));
                }

                // Header and CRC are dropped: a 7-byte reply yields its 2 data bytes from
                // positions 3 and 4.
                byte[] result = new byte[response.length - 5];
                for (int z = 0; z < response.length - 5; z++) {
                    result[z] = response[z + 3];
                }
                return result;


            } catch (InterruptedException ex) {
                // Interruption restores the flag and stops at once, without retrying.
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (IOException e) {
                lastEx = e;
                // No back-off follows the last attempt.
                if (i + 1 < attempts) {
                    try {
                        Random rnd = new Random();
                        // With attemptsTimeout 0, nextInt throws, the ignore clause swallows it
                        // and the sleep and reopen are skipped.
                        int r = rnd.nextInt(attemptsTimeout);
                        Thread.sleep(r);
                        port.close();
                        port.open();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException(ex);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // Carries the last IOException as cause; with attempts at 0 nothing is sent and the cause
        // is null.
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    // для подкоманды 5 режима обновления контрольная сумма ответа не проверяется
    private boolean needSkipCrc(byte cmd, byte[] data) {
        return cmd == CMD_UPDATE_MODE && data != null && data[0] == 5;
    }

    private byte[] formMessage(byte cmd, byte[] data) {
        // The frame is 6 bytes plus the data; from 64 data bytes up the length byte is written as
        // 0, so a 70-byte block gives a 76-byte frame with 0 in byte 2.
        int dataLen = 6;
        boolean flag = false;
        if (data != null) {
            flag = data.length >= 0x40;
            dataLen += data.length;
        }
        byte[] request = new byte[dataLen];


        request[0] = 2; // STX
        request[1] = 3; // адрес
        request[2] = flag ? 0 : (byte) dataLen; // длина
        request[3] = cmd; // код команды
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                request[4 + i] = data[i]; // данные команды d0..dn
            }
        }
        // The CRC is computed over all bytes but its own two slots.
        signCrc16(request);
        return request;
    }

    private void signCrc16(byte[] data) {
        if (data.length < 2) {
            return;
        }
        int crc = makeCrc16(data);
        // Low byte first.
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) (crc >> 8 & 0xFF);
    }

    private boolean checkCrc16(byte[] data) {
        if (data.length < 6) {
            return false;
        }
        int crc = makeCrc16(data);
        byte crc1 = (byte) (crc & 0xFF);
        byte crc2 = (byte) (crc >> 8 & 0xFF);

        return (data[data.length - 2] == crc1)
                && (data[data.length - 1] == crc2);
    }

    private int makeCrc16(byte[] data) {
        int crc = 0x0000;
        if (data.length < 2) {
            return crc;
        }
        // Reflected CRC-16: start at 0, XOR in each byte, then shift right eight times, XORing
        // 0x8408 whenever the dropped bit was 1; the final two bytes are excluded.
        for (int i = 0; i < data.length - 2; i++) {
            crc = crc ^ (0xFF & data[i]);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) > 0) {
                    crc = crc >> 1;
                    crc = crc ^ 0x08408;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
}
