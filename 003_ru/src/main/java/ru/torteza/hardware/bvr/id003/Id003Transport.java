/*
 * Frames commands for the acceptor, sends them over the serial port and returns the checked reply
 * payload. Each frame is 0xFC, a total-length byte, the command, optional data and a two-byte CRC,
 * low byte first. exchange repeats a failed request up to retries times, reopening the port
 * between attempts, and acknowledges each good reply with a 0x50 frame. Retry count, reply timeout
 * and retry pause start at 5, 4000 ms and 300 ms, and the search code shortens them for probing.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.ByteSetReader;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class Id003Transport {

    /**
     * Wait in milliseconds before raising the error for a received frame with a bad CRC.
     */
    private static final int shortPauseMs = 20;

    public Id003Transport(SerialPort port, Logger logger) {
        if (port == null) throw new IllegalArgumentException("Port is null");
        if (logger == null) throw new IllegalArgumentException("Logger is null");
        this.port = port;
        this.log = logger;
    }

    private SerialPort port;
    private Logger log;

    private int retries = 5;
    private int responseTimeout = 4000;
    private int retryPauseMs = 300;

    private int getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * Fixes the per-attempt read timeout at 100 ms.
     */
    public final void setShortTimeout(int timeoutMs) {
        this.responseTimeout = 100;
    }

    public final void disableRetryPause(int pauseMs) {
        this.retryPauseMs = 0;
    }

    public final void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public final void close() {
        port.close();
    }

    /**
     * Cuts exchange down to a single attempt, so no reopen or retry pause happens.
     */
    public final void setSingleAttempt(int attempts) {
        this.retries = 1;
    }

    // команда без данных
    public final byte[] sendCommand(byte command) throws IOException {
        return sendCommand(command, null);
    }

    // команда с данными
    public final byte[] sendCommand(byte command, byte[] data) throws IOException {
        try {
            return exchange(command, data);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    // обмен с устройством.
    public final byte[] exchange(byte command, byte[] data) throws IOException, WrongCommandException {
        // Keeps the last transport error so the final exception carries it as its cause.
        IOException ioEx = null;
        byte[] request = buildFrame(command, data);
        for (int i = 0; i < retries; i++) {
            try {
                log.debug("--------------------------------------------");
                log.debug(">> " + ByteUtils.bytesToHexSpaced(request));
                // Pending bytes are dropped before writing, so leftovers from an earlier exchange
                // are not read as this reply.
                port.flush(Flush.RxTx);
                port.setTimeout(responseTimeout);
                port.write(request);
                // читаем код начала пакета
                port.read(new ByteSetReader((byte) 0xFC, 1));
                // читаем длину пакета
                byte[] dna = port.read(1);
                byte packetLen = dna[0];
                log.debug("<< длина ответа: " + ByteUtils.bytesToHexSpaced(dna));
                // The length counts the whole frame, and below 2 the body read size would be
                // negative; lengths 2 to 4 pass this check but fail isValidCRC, which needs at
                // least 5 bytes.
                int len = packetLen & 0xff;
                if (len < 2) {
                    throw new IOException("Неверная длина ответа: " + len);
                }
                // читаем все данные текущего пакета
                // данные - это всё кроме кода начала и длины
                byte[] rdata = port.read(len - 2);
                // The frame is rebuilt with the sync and length bytes that were read separately,
                // so the CRC is checked over exactly what the device sent.
                byte[] response = new byte[len];
                response[0] = (byte) 0xfc;
                response[1] = packetLen;
                System.arraycopy(rdata, 0, response, 2, len - 2);
                log.debug("<<: " + ByteUtils.bytesToHexSpaced(response));

                if (!isValidCRC(response)) {
                    Thread.sleep(shortPauseMs);
                    throw new IOException("Контрольная сумма входящего "
                            + "пакета не совпала");
                }
                // 0x4A in the first payload byte is raised as a retryable IOException. 0x4B is
                // thrown as WrongCommandException, which is not caught in the loop and so ends
                // exchange at once.
                if (response[2] == 0x4A) {
                    throw new IOException("Контрольная сумма исходящего "
                            + "пакета не совпала");
                }
                if (response[2] == 0x4B) {
                    throw new WrongCommandException("Wrong cmd, request: " + ByteUtils.bytesToHexSpaced(request));
                }
                byte commandAck = 0x50;
                // Every accepted reply is acknowledged with a 5-byte 0x50 frame before its payload
                // is returned.
                byte[] ack = buildFrame(commandAck, null);
                port.write(ack);
                // The payload drops sync, length and CRC: for a 6-byte reply FC 06 a b crcL crcH,
                // data1 holds the 2 bytes a b.
                byte[] data1 = new byte[response.length - 4];
                System.arraycopy(response, 2, data1, 0, response.length - 4);
                log.debug("<|: " + ByteUtils.bytesToHexSpaced(data1));
                return data1;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                port.close();
            } catch (IOException ex) {
                ioEx = ex;
                log.error("Attemp " + i + " error " + ex.getMessage());
                // The port is closed and reopened between attempts but not after the last one.
                if (i + 1 < retries) {
                    try {
                        Thread.sleep(retryPauseMs);
                        port.close();
                        open();
                    } catch (InterruptedException ex2) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException ex2) {
                        //игнорируем ошибку переоткрытия порта. она не интересна, с ней
                        // все равно упадем на следующей попытке обмена
                    }
                }
            }
        }
        // Reached when attempts run out or an interrupt stops the retry pause.
        throw new IOException("Невозможно послать пакет!", ioEx);
    }

    private byte[] buildFrame(byte command, byte[] data) {
        // Length is 5 framing bytes plus the data: a bare command gives 5, two data bytes give 7.
        byte len = (byte) (5 + (data != null ? data.length : 0));
        byte[] result = new byte[len];
        result[0] = (byte) 0xfc;
        result[1] = len;
        result[2] = command;
        if( data != null) {
            System.arraycopy(data, 0, result, 3, data.length);
        }
        appendCRC(result);
        return result;
    }

    /*
    Алгоритм подсчета контрольной суммы для протокола ID003
        len - длина пакета PACK
        crc - словарное слово - контрольная сумма
    */

    private void appendCRC(byte[] packet) {
        // The CRC is computed over everything before the last two bytes and written into them, low
        // byte first.
        if (packet.length < 2) return;
        int crc = crc16(packet);
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
    }

    private boolean isValidCRC(byte[] packet) {
        // Anything shorter than a minimal 5-byte frame is never valid.
        if (packet.length < 5) return false;
        int crc = crc16(packet);
        byte crcl = (byte) crc;
        byte crch = (byte) (crc >> 8);
        return packet[packet.length - 2] == crcl && packet[packet.length - 1] == crch;
    }

    private static int crc16(byte[] packet) {
        if (packet.length < 2) return 0;
        int crc = 0;
        // Reflected CRC-16 with polynomial 0x8408 and initial value 0 (the Kermit variant), run
        // over every byte except the last two, which hold the checksum.
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= 0xff & packet[i];
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0x8408;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }

    private static byte statusPollCmd = (byte) 0x11;
    private static byte enableCmd = (byte) 0x40;
    private static byte resetCmd = (byte) 0xc3;
    private static byte resetAckCmd = (byte) 0xc3;
    private static byte stackCmd = (byte) 0x41;
    private static byte stackAckCmd = (byte) 0x43;
    private static byte ackCmd = (byte) 0x88;
    private static byte ackAltCmd = (byte) 0x89;
    private static byte setupCmd = (byte) 0xc0;
    private static byte setupAltCmd = (byte) 0xc1;
    private static byte secureCmd = (byte) 0x8b;
    private static byte startByte = (byte) 0xfc;
}
