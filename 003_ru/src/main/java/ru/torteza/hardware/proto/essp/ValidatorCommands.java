/*
 * Builds the request bytes for each device command, sends them through EsspLayer.sendCommand to
 * the stored slave address and decodes the reply. Byte 0 of every reply is read as an unsigned
 * status. Most setters return that status directly, while the other methods wrap it in a Result,
 * several decoding further bytes only when the status is 240. Integers go out low byte first
 * through ProtocolCodec and currency codes as three raw bytes, while parseResult serves replies
 * that carry at most one data byte.
 */
package ru.torteza.hardware.proto.essp;

import static ru.torteza.hardware.proto.essp.ProtocolCodec.parseCoinLevels;
import static ru.torteza.hardware.proto.essp.ProtocolCodec.readBigEndian;
import static ru.torteza.hardware.proto.essp.ProtocolCodec.readLittleEndian;
import static ru.torteza.hardware.proto.essp.ProtocolCodec.writeLittleEndian;
import static ru.torteza.hardware.proto.essp.ProtocolCodec.writeLittleEndianSized;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

/**
 * Commands of an eSSP device
 *
 */
public final class ValidatorCommands {

    private static final int ZERO_FLAG = 0;
    private static final int ENABLE_FLAG = 1;
    /**
     * The only two type values that payoutAmount and setCoinLimit accept; the chosen one is sent
     * as a trailing byte.
     */
    private static final int TYPE_PRIMARY = 25;
    private static final int TYPE_SECONDARY = 88;
    private static final int DISABLE_FLAG = 0;
    private static final int ENABLE_VALUE = 1;
    private static final int ONE_VALUE = 1;
    private static final int ZERO_VALUE = 0;
    private static final int ZERO_COUNT = 0;
    private static final int TWO_VALUE = 2;
    private static final int ZERO_OFFSET = 0;
    private static final int FOUR_LENGTH = 4;
    private EsspLayer layer;
    private int slaveId;
    @SuppressWarnings("FieldCanBeLocal")
    private int protocolVersion;
    private Logger logger;

    /**
     * slaveId is passed as the device address on every command; logger isn't checked here, but
     * getChannelStatus and getSetup write to it.
     */
    public ValidatorCommands(EsspLayer layer, int slaveId, int protocolVersion, Logger logger) {
        if (layer == null) {
            throw new NullPointerException("eSSPLayer");
        } else {
            this.layer = layer;
        }
        // the slave address of the device
        this.slaveId = slaveId;
        this.logger = logger;
    }


    public final int setCoinRoute(int protocol, Banknote coin) throws IOException {
        // Layout: byte 0 is 0, bytes 1 to 4 hold the nominal low byte first, and bytes 5 to 7 hold
        // the country; a null country gives a five-byte request.
        final byte[] data = new byte[5 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        data[0] = 0;
        writeLittleEndian(coin.getNominal(), data, 1);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            // Copies exactly three bytes, so a non-empty country shorter than three bytes makes
            // arraycopy throw, and a longer one leaves zero bytes after the copy.
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 5, 3);
        }
        final byte[] result = layer.sendCommand(59, data, slaveId);
        return result[0] & 0xff;
    }

    private Result<Integer> getCoinRoute(Banknote coin) throws IOException {
        // The country's length is read before any null test, so the coin needs a non-null country.
        final byte[] data = new byte[4 + (coin.getCountry().length())];
        writeLittleEndian(coin.getNominal(), data, ZERO_OFFSET);
        if (coin.getCountry() !=null) {
            System.arraycopy(coin.getCountry().getBytes(), ZERO_OFFSET, data, 4, 3);
        }
        final byte[] result = layer.sendCommand(60, data, slaveId);
        int status;
        // On status 240, byte 1 of the reply is the result value.
        if ((status = result[0] & 0xff) == 240) {
            return new Result<Integer>(status, result[1] & 0xff);
        }
        return new Result<Integer>(status);
    }


    private Result<Integer> payoutAmount(int type, int amount, String currency) throws IOException {
        if (type != TYPE_PRIMARY && type != TYPE_SECONDARY) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // Holds the amount in bytes 0 to 3, then, when a currency is given, its three bytes and
        // the type byte; for example, amount 1000 with a three-letter currency and TYPE_PRIMARY
        // gives eight bytes ending in 25.
        final byte[] data = new byte[4 + (currency == null ? 0 : currency.length() + 1)];
        writeLittleEndian(amount, data, 0);
        if (currency != null) {
            System.arraycopy(currency.getBytes(), 0, data, 4, 3);
            data[7] = (byte) type;
        }
        final byte[] result = layer.sendCommand(51, data, slaveId);
        return parseResult(result);
    }


    /**
     * Получить уровень купюры.
     *
     * @param coin coin
     * @return result containing the level
     * @throws IOException if smth goes wrong
     */
    public final Result<Integer> getCoinLevel(Banknote coin) throws IOException {
        final byte[] data = new byte[4 + (coin.getCountry() == null ? 0 : coin.getCountry().length())];
        writeLittleEndian(coin.getNominal(), data, 0);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 4, 3);
        }
        final byte[] result = layer.sendCommand(53, data, slaveId);
        int status;
        if ((status = result[0] & 0xff) == 240) {
            // Reads every byte after the status as one number, low byte first: the reply {240, 10,
            // 0} gives 10.
            int value = readLittleEndian(result, 1);
            return new Result<Integer>(status, value);
        }
        return new Result<Integer>(status);
    }

    /**
     * Установить уровень купюры.
     *
     * @param coin  банкнота
     * @param level уровень купюры (2 байта)
     * @return код результата
     * @throws IOException
     */
    public final int setCoinLevel(Banknote coin, int level) throws IOException {
        // Holds the level in bytes 0 and 1, the nominal in 2 to 5 and the country in 6 to 8, so
        // level 300 is sent as 0x2C 0x01; the country must be non-null because its length sizes
        // the buffer.
        final byte[] data = new byte[6 + coin.getCountry().length()];
        writeLittleEndianSized(level, data, 0, TWO_VALUE);
        writeLittleEndianSized(coin.getNominal(), data, TWO_VALUE, FOUR_LENGTH);

        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 2 + FOUR_LENGTH, 3);
        }
        final byte[] result = layer.sendCommand(52, data, slaveId);
        return result[0] & 0xff;
    }

    public final int sync() throws IOException {
        // A null data array makes EsspLayer send the command byte alone.
        final byte[] result = layer.sendCommand(56, null, slaveId);
        return result[0] & 0xff;
    }

    private Result<Integer> setCoinLimit(int type, int amount, Banknote coin) throws IOException {
        if (type != TYPE_PRIMARY && type != TYPE_SECONDARY) {
            throw new IllegalArgumentException("Unknown operation type");
        }
        // The country must be non-null because its length sizes the buffer; with three characters
        // the request is ten bytes and the type fills the last one.
        final byte[] data = new byte[7 + coin.getCountry().length()];
        writeLittleEndian(amount, data, ZERO_OFFSET);
        writeLittleEndian(coin.getNominal(), data, TWO_VALUE);
        if (coin.getCountry() != null) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 6, 3);
            data[9] = (byte) type;
        }
        final byte[] result = layer.sendCommand(61, data, slaveId);
        return parseResult(result);
    }

    // если валюта не задана, параметр не передается
    public final Result<Integer> getCurrencyCount(String currency) throws IOException {
        // Accepts null or exactly three characters; anything else throws IllegalArgumentException
        // before sending.
        validateCurrency(currency);
        final byte[] result = layer.sendCommand(62, currency != null ? currency.getBytes() : null, slaveId);
        int status;
        if ((status = result[0] & 0xff) == 240) {
            return new Result<Integer>(status, readLittleEndian(result, 1));
        }
        return new Result<Integer>(status);

    }

    // устанавливает флаг включения/выключения монеты
    public final int setCoinInhibit(Banknote coin, boolean enable) throws IOException {
        // Byte 0 is 1 to enable or 0 to disable, bytes 1 to 4 hold the nominal and bytes 5 to 7
        // the country, which must be non-null.
        final byte[] data = new byte[ONE_VALUE + FOUR_LENGTH + coin.getCountry().length()];
        data[0] = (byte) (enable ? ENABLE_VALUE : DISABLE_FLAG);
        writeLittleEndianSized(coin.getNominal(), data, ONE_VALUE, FOUR_LENGTH);

        if (coin.getCountry() != null && !coin.getCountry().isEmpty()) {
            System.arraycopy(coin.getCountry().getBytes(), 0, data, ONE_VALUE + FOUR_LENGTH, 3);
        }

        final byte[] result = layer.sendCommand(64, data, slaveId);
        return result[0] & 0xff;

    }

    // формат: [число позиций] и для каждой [2 байта - количество] [4 байта - номинал] [3 байта - код валюты]
    public final Result<Integer> setPayoutPositions(int measurementType, List<Payout> payouts) throws IOException {
        // Two extra bytes hold the count and the trailing fixed byte; for example, two payouts
        // give 20 bytes, with the second record filling bytes 10 to 18 and the fixed byte at 19.
        final byte[] data = new byte[ZERO_OFFSET + TWO_VALUE + payouts.size() * 9];
        // The count is one byte, so lists longer than 255 entries are sent modulo 256.
        data[0] = (byte) payouts.size();
        for (int i = 0; i < payouts.size(); i++) {
            Payout position = payouts.get(i);
            writeLittleEndianSized(position.getCount(), data, 1 + i * 9, TWO_VALUE);
            writeLittleEndianSized(position.getBanknote().getNominal(), data, 3 + i * 9, FOUR_LENGTH);
            // Currency bytes start at 7 + 9i, after the record's two count bytes and four nominal
            // bytes; every payout's country needs at least three bytes.
            System.arraycopy(position.getBanknote().getCountry().getBytes(), 0, data, ZERO_OFFSET + FOUR_LENGTH + 3 + i * 9, 3);
        }
        data[data.length - ONE_VALUE] = 0x58;// фиксированный параметр
        final byte[] result = layer.sendCommand(70, data, slaveId);
        return parseResult(result);
    }


    /**
     * Команда установки уровней для каждой купюры.
     *
     * @param measurement не используется
     */
    public final Result<Integer> setPayoutLevels(int measurement, List<Payout> payouts) throws IOException {
        // Builds the same layout as setPayoutPositions and sends it as command 68.
        final byte[] data = new byte[2 + payouts.size() * 9];
        data[0] = (byte) payouts.size();
        for (int i = 0; i < payouts.size(); i++) {
            Payout position = payouts.get(i);
            writeLittleEndianSized(position.getCount(), data, 1 + i * 9, TWO_VALUE);
            writeLittleEndianSized(position.getBanknote().getNominal(), data, 3 + i * 9, FOUR_LENGTH);
            System.arraycopy(position.getBanknote().getCountry().getBytes(), 0, data, 7 + i * 9, 3);
        }
        data[data.length - ONE_VALUE] = 0x58;// фиксированный параметр
        final byte[] result = layer.sendCommand(68, data, slaveId);
        return parseResult(result);
    }

    public final int setDispenseMode(int mode) throws IOException {
        // Only the low eight bits of mode are sent.
        final byte[] result = layer.sendCommand(71, new byte[]{(byte) mode}, slaveId);
        return result[0] & 0xff;
    }

    public final Result<Integer> getPayoutLevels() throws IOException {
        final byte[] result = layer.sendCommand(72, null, slaveId);
        // parseResult keeps only the status and byte 1 of the reply.
        return parseResult(result);
    }

    public final int resetCoinCounts() throws IOException {
        final byte[] result = layer.sendCommand(63, null, slaveId);
        return result[0] & 0xff;
    }

    /**
     * Устанавливает маску каналов.
     *
     * @param channels битовая маска каналов (2 байта)
     * @return код ошибки
     */
    public final int setChannelMask(int channels) throws IOException {
        byte[] data = new byte[2];
        // Sends the low 16 bits, low byte first, so mask 0x0105 goes out as 0x05 0x01.
        writeLittleEndianSized(channels, data, 0, TWO_VALUE);
        byte[] result = layer.sendCommand(80, data, slaveId);
        return result[ZERO_OFFSET] & 0xff;
    }

    /**
     * Возвращает параметры каналов
     */
    public final Result<Integer> getChannelOptions() throws IOException {
        byte[] response = layer.sendCommand(81, null, slaveId);
        int code;
        if (((code = response[ZERO_OFFSET] & 0xff)) == 240) {
            // The option value is every byte after the status, read low byte first.
            int channels = readLittleEndian(response, 1);
            return new Result<Integer>(code, channels);
        }
        return new Result<Integer>(code);
    }

    // sends 1 to enable payout, 0 to disable it
    public final int setPayoutEnabled(boolean enabled) throws IOException {
        final byte[] result = layer.sendCommand(73, new byte[]{(byte) (enabled ? ENABLE_VALUE : DISABLE_FLAG)}, slaveId);
        return result[0] & 0xff;
    }


    private Result<Integer> getDenominationTable() throws IOException {
        final byte[] result = layer.sendCommand(82, null, slaveId);
        return parseResult(result);

    }

    /**
     * Возвращает результат со структурой CashBoxPayout
     *
     * @return список уровней выдачи
     * @throws IOException
     */
    public final Result<CashBoxPayout> getChannelStatus() throws IOException {
        byte[] response = layer.sendCommand(83, null, slaveId);
        logger.info("Result=" + ByteUtils.bytesToHexSpaced(response));
        // The Result starts with just the status; data is attached only when isSuccess holds.
        Result<CashBoxPayout> result = new Result<CashBoxPayout>(response[ZERO_OFFSET] & 0xff);
        if (result.isSuccess()) {
            // Level records are parsed from the start of the reply, with the count at byte 1 and
            // nine-byte records from byte 2; the last four bytes of the reply form the second
            // CashBoxPayout value.
            result.setData(new CashBoxPayout(parseCoinLevels(response, 0),
                    readBigEndian(response, response.length - 4, 4)));
        }
        return result;
    }

    public final Result<byte[]> getEventLog() throws IOException {
        final byte[] result = layer.sendCommand(86, null, slaveId);
        int code;
        if ((code = result[0] & 0xff) == 240) {
            // A reply holding only the status yields a Result without data; otherwise every byte
            // after the status is copied out.
            if (result.length > 1) {
                byte[] data = new byte[result.length - 1];
                System.arraycopy(result, 1, data, 0, data.length);
                return new Result<byte[]>(code, data);
            }
            return new Result<byte[]>(code);
        }
        return new Result<byte[]>(code);
    }

    /**
     * @return status code of the command
     */
    public final int getHopperStatus() throws IOException {
        byte[] result = layer.sendCommand(87, null, slaveId);
        return result[0] & 0xff;
    }

    /**
     * Validate currency format; it must be a string of length 3
     * @param currency
     * @throws IllegalArgumentException if the param is wrong
     */
    private static void validateCurrency(String currency) throws IllegalArgumentException {
        if (currency != null && currency.length() != 3) {
            throw new IllegalArgumentException("Валюта должна быть длиной 3 символа");
        }
    }

    private static void noop() throws IllegalArgumentException {
    }


    /**
     * Utility method for parsing command result
     *
     * @param response data, returned by {@link EsspLayer#sendCommand(int, byte[], int)}
     */
    private static Result<Integer> parseResult(byte[] response) {
        // A one-byte reply gives a status-only Result, while a longer one adds byte 1 and ignores
        // the rest; an empty reply throws ArrayIndexOutOfBoundsException.
        if (response.length > 1) {
            return new Result<Integer>(response[0] & 0xff, response[1] & 0xff);
        }
        return new Result<Integer>(response[0] & 0xff);
    }

    /**
     * Получить сведения об устройстве
     *
     * @return информация об устройстве
     * @throws IOException
     */
    public final Result<DeviceSetup> getSetup() throws IOException {
        byte[] response = layer.sendCommand(5, null, slaveId);
        logger.info(ByteUtils.bytesToHexSpaced(response));
        int code;
        if ((code = response[ZERO_OFFSET] & 0xff) == 240) {
            int deviceType;
            // Byte 1 is the device type and must equal 3, or the call fails with IOException.
            if ((deviceType = response[1]) != 3) {
                throw new IOException("Wrong device type: " + deviceType + ", must be 6(SMART Hopper)");
            }
            // Firmware is bytes 2 to 5 decoded as text and split in two, so the characters 0123
            // become 01.23.
            String firmware = new String(response, 2, 2) + "." + new String(response, 4, 2);
            String country = new String(response, 6, 3);
            int protocol = response[9];
            final int channelCount = response[10];
            Banknote[] coins = new Banknote[channelCount];
            // Channel values are two bytes each from byte 11, read by readBigEndian with the lower
            // address least significant. From protocol 6 on, each channel also gets a three-byte
            // currency after all the values: with three channels the values sit at 11, 13 and 15
            // and the currencies at 17, 20 and 23.
            if (protocol < 6) {
                for (int i = 0; i < channelCount; i++) {
                    coins[i] = new Banknote(readBigEndian(response, 11 + (i << 1), 2), "");
                }
            } else {
                for (int i = 0; i < channelCount; i++) {
                    coins[i] = new Banknote(readBigEndian(response, 11 + (i << 1), 2), new String(response, 11 + 2 * channelCount + i * 3, 3));
                }
            }
            DeviceSetup setup = new DeviceSetup(deviceType, firmware, country, protocol, coins);
            return new Result<DeviceSetup>(code, setup);
        }
        return new Result<DeviceSetup>(code);
    }
}
