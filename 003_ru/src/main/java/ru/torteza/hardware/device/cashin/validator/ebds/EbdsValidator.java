/*
 * Drives an EBDS bill validator over a serial port through an EbdsConnection. Each public call
 * builds a payload, exchanges it under a message type, and turns the reply into an EbdsStatus,
 * text, a number or a Note. The types are 0x10 for status polls, 0x70 for sub-typed commands, 0x60
 * for queries and 80 (0x50) for download traffic. The three-byte state array is shared by every
 * poll and command. enable and disable set byte 0, and the mode methods set bits of byte 1. The
 * block writers return blockNumber + 1 on success, or a negative number built from the block the
 * device echoes in a NAK.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

/**
 * Валидатор, использующий протокол Ebds
 */
public final class EbdsValidator implements ValidatorDevice {

    /**
     * Блок бит, полностью включающий все каналы распознавания.
     */
    private static final byte[] ALL_ONES_BLOCK = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Блок бит, полностью выключающий все каналы распознавания.
     */
    private static final byte[] ALL_ZEROS_BLOCK = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static byte[] buffer;
    private SerialPort port;
    /**
     * Built over the same port. All device traffic goes through it, and detectType changes its
     * attempts and backoff settings, which stay changed afterwards.
     */
    private EbdsConnection connection;
    private SerialParams[] portParams;
    private byte[] state;
    private Logger logger;

    public EbdsValidator(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.connection = new EbdsConnection(port);
        // Only one setting is offered for probing: 9600 baud, seven data bits, even parity, one
        // stop bit.
        portParams = new SerialParams[]{new SerialParams(9600, DataBits.Seven,
                StopBits.One, Parity.Even)};
        // Payload of every poll, and bytes 1 to 3 of every command. It starts with byte 0 at zero,
        // which enable treats as disabled, byte 1 at 0x1C and byte 2 at 0x10.
        this.state = new byte[]{0, 28, 16};
        this.logger = Logger.getLogger("cashin");
        // Log4j stops cashin messages from also reaching the parent loggers' appenders. This
        // applies to every user of that named logger.
        logger.setAdditivity(false);
    }

    /**
     * Разрешить использование всех каналов распознавания
     *
     * @throws IOException
     */
    public final void enable() throws IOException {
        // Sends only when byte 0 is zero, so repeated calls cost no traffic. Byte 0 is set before
        // sending so that the command itself carries 0xFF.
        if (state[0] == 0) {
            state[0] = (byte) 0xFF;
            sendCommand(0x03, ALL_ONES_BLOCK);
        }
    }

    /**
     * Запретить использование всех каналов распознавания
     *
     * @throws IOException
     */
    public final void disable() throws IOException {
        // Mirrors enable: it clears byte 0 first and sends the all-zero channel block only if byte
        // 0 was nonzero.
        if (state[0] != 0) {
            state[0] = 0;
            sendCommand(0x03, ALL_ZEROS_BLOCK);
        }
    }

    /**
     * Clears both mode bits only locally; nothing reaches the device until the next poll or
     * command.
     */
    public final void clearModeBits() {
        state[1] &= ~0x20;
        state[1] &= ~0x40;
    }

    /**
     * Включить режим А
     *
     * @throws IOException
     */
    public final void enableModeA() throws IOException {
        // Sets 0x20 and clears 0x40 so that at most one mode bit is on, then polls at once so the
        // device receives the new state.
        state[1] |= 32;
        state[1] &= ~64;
        pollStatus();
    }

    /**
     * Включить режим Б
     *
     * @throws IOException
     */
    public final void enableModeB() throws IOException {
        // Mirror of mode A, with the 0x40 bit set and 0x20 cleared.
        state[1] |= 64;
        state[1] &= ~32;
        pollStatus();
    }

    /**
     * Прочитать статус устройства.
     *
     * @return
     * @throws IOException
     */
    public final EbdsStatus readStatus() throws IOException {
        // A NAK still carries a status reply, so it is parsed and returned. Any other IOException
        // propagates.
        try {
            return pollStatus();
        } catch (EbdsConnection.NAKException ex) {
            return parseReply(ex.getReply());
        }
    }

    /**
     * Прочитать строку идентификации.
     *
     * @return
     * @throws IOException
     */
    public final String readIdentification() throws IOException {
        // extractText gives null unless the reply is exactly 21 bytes long.
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 21);
    }

    /**
     * Вернуть версию ПО устройства.
     *
     * @return
     * @throws IOException
     */
    public final String readVersionInfo() throws IOException {
        // Sends the same 0x60 query with the same 21-byte rule as readIdentification, so for the
        // same reply both return the same text.
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 21);
    }

    /**
     * Feeds readFirmware, and accepts only a 10-byte reply.
     */
    private String readSerialTag() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 10);
    }

    /**
     * Прочитать серийный номер устройства.
     *
     * @return
     * @throws IOException
     */
    public final String readBoardSerial() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 10);
    }

    /**
     * Читать контрольную строку устройства.
     *
     * @return
     * @throws IOException
     */
    public final String readCheckString() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 10);
    }

    /**
     * Прочитать расширенную информацию об устройстве.
     *
     * @return
     * @throws IOException
     */
    public final String readExtendedInfo() throws IOException {
        // Same empty 0x60 query as the other readers, but only a 33-byte reply gives text; any
        // other length gives null.
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 33);
    }

    /**
     * Прочитать дату сборки устройства.
     *
     * @return
     * @throws IOException
     */
    public final String readBuildDate() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 10);
    }

    /**
     * Прочитать описание номинала бумажной купюры с заданным порядковым
     * номером.
     *
     * @param id
     * @return
     * @throws IOException
     * @see Note
     */
    public final Note readNote(int id) throws IOException {
        // Accepts ids 1 to 50. The id travels as the single extended byte of sub-type 0x02, and
        // the extended part of the reply goes to parseNote.
        if (id <= 0 || id > 50) {
            throw new IllegalArgumentException("id must be in 1..255");
        }
        byte[] res = sendCommand(0x02, new byte[]{(byte) id}).getExtendedData();
        return parseNote(res);
    }

    /**
     * Отключиться от устройства, прервав выполнение текущей операции.
     *
     * @throws IOException
     */
    public final void disconnect() throws IOException {
        connection.resync();
    }

    /**
     * Возвращает последовательность возможных скоростей обмена с устройством
     * в порядке уменьшения приоритета.
     *
     * @return
     * @see SerialParams
     * @see SerialPort
     */
    @Override
    public final SerialParams[] getSerialParams() {
        return this.portParams;
    }

    /**
     * Запросить состояние устройства.
     *
     * @return
     * @throws IOException
     */
    private EbdsStatus pollStatus() throws IOException {
        // The poll payload is the live state array, so enable and mode bits set earlier ride along
        // with it.
        byte[] res = connection.exchange(0x10, this.state, null);
        return parseReply(res);
    }

    /**
     * Lays out subType, then state[0..2], then extendedData. For example, enable builds 12 bytes:
     * 0x03, 0xFF, state[1], state[2] and eight 0xFF bytes. The fixed offset 4 relies on state
     * holding three bytes.
     */
    private EbdsStatus sendCommand(int subType, byte[] extendedData) throws IOException {
        byte[] request = new byte[4 + extendedData.length];
        request[0] = (byte) subType;
        System.arraycopy(state, 0, request, 1, state.length);
        System.arraycopy(extendedData, 0, request, 4, extendedData.length);
        byte[] res = connection.exchange(0x70, request, null);
        return parseReply(res);
    }

    /**
     * Chooses the layout by the high nibble of byte 0. For 0x20 the reply itself must be the seven
     * status bytes, otherwise EbdsStatus throws. In the fallback layout byte 1 is skipped: the
     * status is res[0] plus res[2..7], and the extended data is res[8..], so a 12-byte reply
     * yields four extended bytes. That layout needs at least eight bytes.
     */
    private EbdsStatus parseReply(byte[] res) {
        if ((res[0] & 0xF0) == 0x20) {
            return new EbdsStatus(res, null);
        }
        if ((res[0] & 0xF0) == 0x50) {
            return new EbdsStatus(new byte[]{}, new byte[]{res[1], res[2], res[3], res[4]});
        }
        logger.info("Data=" + ByteUtils.bytesToHexSpaced(res));
        byte[] resData = new byte[7];
        resData[0] = res[0];
        System.arraycopy(res, 2, resData, 1, 6);
        byte[] resDataExt = new byte[res.length - 8];
        System.arraycopy(res, 8, resDataExt, 0, resDataExt.length);
        return new EbdsStatus(resData, resDataExt);
    }

    /**
     * Проверить наличие устройства на порте.<br>
     * Возвращает null, если устройство ответило, иначе бросает
     * NoSuchDeviceException.
     *
     * @param preferred
     * @return
     * @throws NoSuchDeviceException
     */
    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // Probes only when preferred; otherwise it always throws. Each parameter set is applied
        // and the port opened, then one identification query is sent with a single attempt and a
        // 500 ms backoff. The finally block closes the port even on success, so open must be
        // called afterwards.
        if (preferred) {
            for (SerialParams sp : portParams) {
                try {
                    port.putParams(sp);
                    port.open();
                    connection.setAttempts(1);
                    connection.setBackoffMillis(500);
                    this.readIdentification();
                    // Any reply the exchange accepts counts as success, whatever extractText makes
                    // of it.
                    return null;
                } catch (IOException ioe) {
                    // пробуем следующий набор параметров
                } finally {
                    port.close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Ebds;
    }

    @Override
    public final void open() throws IOException {
        port.open();
    }

    @Override
    public final void close() {
        port.close();
    }

    /**
     * Логгировать заданный пакет состояния.
     *
     * @param data
     */
    public final void logData(byte[] data) {
        // Only bits 0 and 1 of byte 3 print visible markers (*pow/-pow, *inv/-inv). The other bit
        // positions print as blanks between the separators, followed by a hex dump of all seven
        // bytes.
        if ((data == null) || (data.length != 7)) {
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        }
        this.logger.info(((data[1] & 0x1) != 0 ? "" : "")
                + " " + (((data[1] & 0x2) != 0) ? "" : "") + " "
                + (((data[1] & 0x4) != 0) ? "" : "") + " "
                + (((data[1] & 0x8) != 0) ? "" : "") + " "
                + (((data[1] & 0x10) != 0) ? "" : "") + " "
                + (((data[1] & 0x20) != 0) ? "" : "") + " "
                + (((data[1] & 0x40) != 0) ? "" : "") + "|"
                + (((data[2] & 0x1) != 0) ? "" : "") + " "
                + (((data[2] & 0x2) != 0) ? "" : "") + " "
                + (((data[2] & 0x4) != 0) ? "" : "") + " "
                + (((data[2] & 0x8) != 0) ? "" : "") + " "
                + (((data[2] & 0x10) != 0) ? "" : "") + " "
                + (((data[2] & 0x20) != 0) ? "" : "") + " "
                + (((data[2] & 0x40) != 0) ? "" : "") + "|"
                + (((data[3] & 0x1) != 0) ? "*pow" : "-pow")
                + " " + (((data[3] & 0x2) != 0) ? "*inv" : "-inv") + " "
                + (((data[3] & 0x4) != 0) ? "" : "") + "| hex="
                + ByteUtils.bytesToHexSpaced(data));
    }

    /**
     * Returns null unless the reply length equals len. Otherwise it skips byte 0 and keeps only
     * bytes that are letters or digits once read as chars. For example, {x, 'A', '-', '1'} with
     * len 4 gives "A1".
     */
    private static String extractText(byte[] ans, int len) {
        String res;
        if (ans.length == len) {
            res = "";

            for (int i = 1; i < ans.length; i++) {
                char symbol = (char) ans[i];
                if (Character.isLetterOrDigit(symbol)) {
                    res = res + symbol;
                }
            }
            return res;
        }
        return null;
    }

    @Override
    public final void resetDevice() throws IOException {
        this.connection.resync();
    }

    /**
     * Layout: byte 0 is the index, bytes 1 to 3 the currency code, bytes 4 to 6 a decimal base and
     * bytes 7 to 9 a signed exponent with any '+' removed. For example, "005" and "+02" give base
     * 5 and exponent 2. A zero in byte 2 gives null. Byte 2 is checked before the length, so
     * arrays under three bytes throw. Parse errors are logged and also give null.
     */
    public final Note parseNote(byte[] data) {
        if ((data[2] == 0) || (data.length < 10)) {
            return null;
        }
        try {
            Note note = new Note();
            note.setIndex(data[0]);
            note.setIsoCode(new String(data, 1, 3));
            String number = new String(data, 4, 3);
            note.setBase(Integer.parseInt(number));


            number = new String(data, 7, 3).replace("+", "");
            note.setExponent(Integer.parseInt(number));

            return note;
        } catch (Exception ex) {
            logger.error("Error on parce note description: " + ByteUtils2.bytesToString(data), ex);
        }
        return null;
    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        // The tag is null for any reply that is not exactly 10 bytes long.
        return new FirmwareInfo(readSerialTag());
    }

    public final int readCounts() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        logger.info("counts=" + ByteUtils.bytesToHexSpaced(ans));
        // Joins the low nibbles of bytes 1 to 6, most significant first, into a 24-bit value. For
        // example, nibbles 0, 0, 1, 2, 3, 4 give 0x1234 = 4660. The reply needs at least seven
        // bytes.
        return ((ans[1] & 0xF) << 20) + ((ans[2] & 0xF) << 16)
                + ((ans[3] & 0xF) << 12) + ((ans[4] & 0xF) << 8)
                + ((ans[5] & 0xF) << 4) + (ans[6] & 0xF);
    }

    private int readCrc() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        if (ans == null) {
            throw new IOException("Accept null reply");
        }

        return (ans[1] & 0xF) << 12
                | (ans[2] & 0xF) << 8
                | (ans[3] & 0xF) << 4
                | (ans[4] & 0xF);
    }

    public final String readMachineId() throws IOException {
        byte[] ans = connection.exchange(0x60, new byte[]{}, null);
        return extractText(ans, 10);
    }

    /**
     * @return true - если устройство готово к загрузке
     */
    public final boolean enterDownloadMode() throws IOException {
        // A reply or NAK reply with high nibble 0x50 (80) counts as ready at once. Any other NAK
        // is rethrown. Otherwise an empty type-80 message is sent with a 1500 ms timeout, and bit
        // 1 of byte 4 of its reply decides the result; that reply must be exactly seven bytes
        // long.
        try {
            byte[] rez = this.connection.exchange(0x10, new byte[]{}, null);
            if ((rez != null) && ((rez[0] & 0xF0) == 80)) {
                return true;
            }
        } catch (EbdsConnection.NAKException nak) {
            byte[] rez = nak.getReply();
            if ((rez != null) && ((rez[0] & 0xF0) == 80)) {
                return true;
            }
            throw nak;
        }
        logger.info("Get the device out of normal operation mode and into downloading mode");
        EbdsStatus status = new EbdsStatus(connection.exchange(80, new byte[]{}, 1500), null);
        logger.debug("Download mode: " + status.isByte4Bit1());
        return status.isByte4Bit1();
    }

    public final int writeBlockNibbles(byte[] data, int blockNumber) throws IOException {
        // A four-nibble block number comes first, then each byte as its high nibble and then its
        // low nibble, so a 32-byte block becomes 68 bytes. For example, block 0x012A starts 0, 1,
        // 2, A, and byte 0xB7 becomes 0x0B, 0x07. Only the low 16 bits of the block number are
        // sent.
        byte[] blockData = new byte[4 + (data.length << 1)];

        blockData[0] = (byte) ((blockNumber >> 12) & 0xF);
        blockData[1] = (byte) ((blockNumber >> 8) & 0xF);
        blockData[2] = (byte) ((blockNumber >> 4) & 0xF);
        blockData[3] = (byte) (blockNumber & 0xF);
        for (int i = 0; i < data.length; i++) {
            blockData[4 + 2 * i] = (byte) ((data[i] >> 4) & 0xF);
            blockData[4 + 2 * i + 1] = (byte) (data[i] & 0xF);
        }
        try {
            this.connection.exchange(80, blockData, 1500, 1);
            return blockNumber + 1;
        } catch (EbdsConnection.NAKException nak) {
            byte[] reply = nak.getReply();
            // Decodes the echoed block number from four nibbles, adds one and wraps to 16 bits.
            // For example, an echo of 5 gives 6 and a return of -7, and -ret - 1 recovers echo +
            // 1.
            int retryBlockNumber = ((reply[1] & 0xF) << 12)
                    + ((reply[2] & 0xF) << 8)
                    + ((reply[3] & 0xF) << 4)
                    + (reply[4] & 0xF);
            retryBlockNumber++;
            retryBlockNumber &= 0xFFFF;

            int ret = -retryBlockNumber - 1;

            // An echo of 65532 would give -65534, and that value is returned as -1 instead.
            if (ret == -65534) {
                ret = -1;
            }
            return ret;
        }
    }

    public final int writeBlockRaw(byte[] data, int blockNumber) throws IOException {
        // The block number goes low byte first. For example, block 300 (0x012C) is sent as 0x2C,
        // 0x01 ahead of the raw data.
        byte[] blockData = new byte[2 + data.length];
        blockData[1] = (byte) (blockNumber >> 8);
        blockData[0] = (byte) blockNumber;

        System.arraycopy(data, 0, blockData, 2, data.length);
        try {
            this.connection.exchange(80, blockData, 900, 1);
            return blockNumber + 1;
        } catch (EbdsConnection.NAKException reply) {
            // Unlike the nibble writer, the echoed number is read low byte first from reply bytes
            // 1 and 2, without adding one. For example, an echo of 5 returns -6. The connection's
            // toggleSequence is called before returning.
            int retryBlockNumber = 0;
            retryBlockNumber |= (reply.getReply()[2] & 0xFF);
            retryBlockNumber <<= 8;
            retryBlockNumber |= (reply.getReply()[1] & 0xFF);

            this.connection.toggleSequence();

            int ret = -retryBlockNumber - 1;
            // An echo of 65533 would give -65534, and that value is returned as -1 instead.
            if (ret == -65534) {
                ret = -1;
            }
            return ret;
        }
    }

    public final boolean isReady() throws IOException {
        byte[] res = connection.exchange(16, new byte[]{}, 1500);
        // True only when a reply arrives and its high nibble is 0x20 (32), the same nibble
        // parseReply reads as a plain status reply.
        return ((res != null) && ((res[0] & 0xF0) == 32));
    }

    public final SerialParams detectSpeed() {
        int speednum;
        try {
            try {
                // An empty type-80 message is sent; after a NAK it is sent again, echoing byte 1
                // of the NAK reply. Any IOException in either step gives null.
                byte[] exchange = this.connection.exchange(80, new byte[]{}, null);
                speednum = exchange[1];
            } catch (EbdsConnection.NAKException reply) {
                byte[] exchange = this.connection.exchange(80, new byte[]{reply.getReply()[1]}, null);
                speednum = exchange[1];
            }
        } catch (IOException ioe) {
            return null;
        }
        int[] speeds = new int[]{9600, 19200, 38400, 115200};
        // Byte 1 of the answer must be 1 to 4, which picks 9600, 19200, 38400 or 115200 baud with
        // eight data bits, no parity and one stop bit.
        return new SerialParams(speeds[(speednum - 1)], DataBits.Eight, StopBits.One, Parity.None);
    }
}
