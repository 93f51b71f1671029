/*
 * Sends numbered commands to one device, addressed by slaveId, over a serial port and decodes the
 * replies. Each reply starts with a status byte, and 240 is the only value treated as success.
 * Commands go through the plain SSPLayer, or through an eSSPLayer built on top of it once
 * createEncryptedLayer has agreed a key with the device. Call open first, then
 * createEncryptedLayer before any method that calls checkEncrypt; close drops the encrypted layer,
 * so the key must be agreed again after reopening.
 */
package ru.torteza.hdw.proto.essp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class SSPApi extends Consts {
    public static final byte[] ITL_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    private SerialPort port;
    private int slaveId;
    /**
     * One checksum object, shared by the plain layer and by the encrypted layer built later.
     */
    private Crc16 crc16;
    private SSPLayer tl;
    /**
     * Stays null until createEncryptedLayer succeeds and is set back to null by close;
     * checkEncrypt tests this field.
     */
    private eSSPLayer etl;
    private Logger log;

    /**
     * Port and logger must be non-null, but slaveId is not checked. The plain layer is ready at
     * once, while the encrypted layer is not.
     */
    public SSPApi(SerialPort port, int slaveId, Logger log) {
        if (port == null) throw new NullPointerException("SerialPort");
        if (log == null) throw new NullPointerException("Logger");
        this.port = port;
        this.slaveId = slaveId;
        this.log = log;
        crc16 = new Crc16();
        tl = new SSPLayer(port, crc16, log);
    }

    public int setHostProtocol(int protocol) throws WrongSequenceException, IOException {
        // Sends the protocol number as a single byte and returns the raw status code instead of
        // throwing.
        final byte[] response = tl.sendPacket(6, new byte[]{(byte) protocol}, slaveId);
        return SSPUtils.getError(response);
    }

    public void createEncryptedLayer(byte[] vendorKey) throws IOException, eSSPException, SSPException {
        if (vendorKey == null) throw new NullPointerException("vendor key");
        if (vendorKey.length != 8) throw new IllegalArgumentException("key must be 8 byte length");
        log.debug("init crypto layer");
        // A Diffie-Hellman style exchange: three independent random 31-bit primes serve as
        // generator, modulus and private exponent. numA = gen^exp mod mod is the public half sent
        // to the device.
        final Random rnd = new SecureRandom();
        final BigInteger gen = BigInteger.probablePrime(31, rnd);
        final BigInteger mod = BigInteger.probablePrime(31, rnd);
        final BigInteger exp = BigInteger.probablePrime(31, rnd);
        final BigInteger numA = gen.modPow(exp, mod);
        // Generator and modulus must reach the device before the exchange request; any status
        // other than 240 aborts with an SSPException, and etl stays unchanged.
        checkResult(setGenerator(gen.intValue()));
        checkResult(setModulus(mod.intValue()));
        final Result<byte[]> res = requestKeyExchange(numA.intValue());
        checkResult(res.getError());
        if (res.getData() == null || res.getData().length == 0)
            throw new IOException("Device key not received");
        if (res.getData().length != 8) throw new IOException("Device key must be 64 bits lenght");
        log.debug("b=" + ByteUtils.bytesToHexSpaced(res.getData()));
        // requestKeyExchange has already turned the wire bytes into big-endian order, and this
        // constructor reads them as a signed two's-complement number.
        final BigInteger numB = new BigInteger(res.getData());
        // Both sides reach the same value: numB^exp mod mod on this side and numA^(device secret)
        // mod mod on the device.
        final BigInteger commonKey = numB.modPow(exp, mod);

        // The common key is below a 31-bit modulus, so toByteArray gives at most 4 bytes. For
        // example, 0x1234 gives {0x12, 0x34}, which lands in key16[6..7], and bytes 0..5 stay
        // zero.
        final byte[] key = commonKey.toByteArray();
        final byte[] key16 = new byte[16];
        System.arraycopy(key, 0, key16, 8 - key.length, key.length);
        // The vendor key fills the upper half, bytes 8..15, of the 16-byte key.
        System.arraycopy(vendorKey, 0, key16, 8, vendorKey.length);
        // The encrypted layer wraps the plain layer and reuses the same checksum object.
        etl = new eSSPLayer(tl, key16,crc16, log);
    }

    public int getSerial() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(12, null, slaveId);
        final int error = SSPUtils.getError(res);
        if (error == 240) {
            // Reads four bytes after the status as a big-endian int. A value that comes out
            // negative is still returned, but the raw answer is logged first.
            int val = ByteUtils.readInt32BE(res, 1);
            if (val < 0)
                log.info("Serial answer: " + ByteUtils.bytesToHexSpaced(res));
            return val;
        }
        throw new SSPException(error);
    }

    public int reset() throws IOException {
        // This is the only call here that passes a fourth argument to sendPacket.
        final byte[] res = tl.sendPacket(1, null, slaveId, 50000);
        return SSPUtils.getError(res);
    }

    public void rejectBanknote() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(8, null, slaveId);
        checkResult(res);
    }

    /**
     * Like reset, enable and disable, this returns the status code and leaves the caller to check
     * for 240.
     */
    public int sync() throws WrongSequenceException, IOException {
        final byte[] res = tl.sendPacket(17, null, slaveId);
        return SSPUtils.getError(res);
    }

    public int enable() throws IOException {
        final byte[] res = tl.sendPacket(10, null, slaveId);
        return SSPUtils.getError(res);
    }

    public int disable() throws IOException {
        final byte[] res = tl.sendPacket(9, null, slaveId);
        return SSPUtils.getError(res);
    }

    public byte[] poll() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(7, null, slaveId);
        final int error = SSPUtils.getError(res);
        if (error == 240) {
            // Strips the status byte, so a response {240, a, b} is returned as {a, b}.
            final byte[] data = new byte[res.length - 1];
            System.arraycopy(res, 1, data, 0, data.length);
            return data;
        }
        throw new SSPException(error);
    }

    public int getLastRejectCode() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(23, null, slaveId);
        final int error = SSPUtils.getError(res);
        if (error == 240) {
            // The reject code is the byte after the status, read as unsigned 0..255.
            return ByteUtils.toUnsigned(res[1]);
        }
        throw new SSPException(error);
    }


    public UnitData getUnitData() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(13, null, slaveId);
        checkResult(res);
        // Reads the unit type from byte 1, firmware text from bytes 2..5 formatted as "xx.yy",
        // three country characters from bytes 6..8, an unsigned byte 11 and a signed byte 12;
        // bytes 9 and 10 are not read.
        return new UnitData(res[1],
                new String(res, 2, 2) + "." + new String(res, 4, 2),
                new String(res, 6, 3),
                ByteUtils.toUnsigned(res[11]), res[12]

        );
    }

    public HopperSetup getHopperSetup() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(5, null, slaveId);
        final int error = SSPUtils.getError(res);
        if (error != 240) {
            throw new SSPException(error);
        }
        final int unitType = res[1];
        // Only unit type 3 is accepted here; anything else becomes an IOException, not an
        // SSPException.
        if (unitType != 3) {
            throw new IOException("Wrong device type: " + unitType + ", must be 3(SMART Hopper)");
        }
        final String firmvare = new String(res, 2, 2) + '.' + new String(res, 4, 2);
        final String countyCode = new String(res, 6, 3);
        final int protocol = res[9];
        final int count = res[10];
        final Banknote[] descs = new Banknote[count];
        // Values are 2 bytes each from offset 11. From protocol 6 on, 3-byte country codes follow
        // the value block. With count 3, values sit at 11, 13 and 15 and countries at 17, 20 and
        // 23. Below protocol 6 the country is an empty string.
        if (protocol < 6) {
            for (int i = 0; i < count; i++) {
                descs[i] = new Banknote(SSPUtils.byteToInt(res, 11 + i * 2, 2), "");
            }
        } else {
            for (int i = 0; i < count; i++) {
                descs[i] = new Banknote(SSPUtils.byteToInt(res, 11 + i * 2, 2), new String(res, 11 + 2 * count + 3 * i, 3));
            }
        }
        return new HopperSetup(unitType, firmvare, countyCode, protocol, descs);
    }

    public void setCoinMechInhibits(Banknote coin, boolean enable) throws IOException, SSPException {
        checkEncrypt();
        final byte[] data = new byte[5 + coin.getCountry().length()];
        data[0] = (byte) (enable ? 1 : 0);
        SSPUtils.intToByte(coin.getNominal(), data, 1, 4);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty())
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 5, 3);
        final byte[] res = etl.sendPacket(64, data, slaveId);
        checkResult(SSPUtils.getError(res));
    }

    public int getMinimumPayout(String currency) throws IOException, SSPException {
        checkEncrypt();
        final byte[] res = etl.sendPacket(62, currency != null ? currency.getBytes() : null, slaveId);
        checkResult(res);
        return SSPUtils.byteToInt(res, 1);
    }

    public void setCommandCalibration(int type) throws IOException, SSPException {
        checkEncrypt();
        if (type != 0 && type != 1) throw new IllegalArgumentException("Unknown operation type");
        final byte[] res = etl.sendPacket(71, new byte[]{(byte) type}, slaveId);
        checkResult(res);
    }

    public void haltPayout() throws IOException, SSPException {
        checkEncrypt();
        checkResult(etl.sendPacket(56, null, slaveId));
    }

    public void setGlobalInhibit(boolean enabled) throws IOException, SSPException {
        // Sent through etl without checkEncrypt, so calling it before createEncryptedLayer fails
        // on the null field.
        final byte[] res = etl.sendPacket(73, new byte[]{(byte) (enabled ? 1 : 0)}, slaveId);
        checkResult(res);
    }

    public int getOptions() throws IOException, SSPException {
        final byte[] res = etl.sendPacket(81, null, slaveId);
        checkResult(res);
        return SSPUtils.byteToInt(res, 1);
    }

    public ValidatorSetup getValidatorSetup() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(5, null, slaveId);
        final int error = SSPUtils.getError(res);
        if (error != 240) {
            throw new SSPException(error);
        }
        final int unitType = res[1];
        // Accepts unit type 6 or 0.
        if (unitType != 6 && unitType!=0) {
            throw new IOException("Wrong device type: " + unitType + ", must be 6(SMART Payout)");
        }
        final String firmvare = new String(res, 2, 2) + '.' + new String(res, 4, 2);
        final String countyCode = new String(res, 6, 3);
        // Layout, with n channels from byte 12: one value byte per channel from 13, one secure
        // byte per channel from 13+n, multiplier at 15+2n, protocol at 16+2n, then 3-byte
        // countries from 17+2n and 4-byte values from 17+5n. With n = 2: values at 13 and 14,
        // secures at 15 and 16, multiplier at 19, protocol at 20, countries at 21 and 24, and
        // 4-byte values at 27 and 31.
        final int n = ByteUtils.toUnsigned(res[12]);
        final int protocol = ByteUtils.toUnsigned(res[16 + 2 * n]);
        final int[] secures = new int[n];
        for (int i = 0; i < n; i++) {
            secures[i] = ByteUtils.toUnsigned(res[13 + n + i]);
        }
        final Banknote[] banknotes = new Banknote[n];
        final int multiplier;
        if (protocol >= 6) {
            multiplier = ByteUtils.toUnsigned(res[15 + n * 2]);
            // The multiplier must be 1, 10 or 100; any other value throws IllegalArgumentException
            // before any banknote is built.
            if (multiplier != 1 && multiplier != 10 && multiplier != 100)
                throw new IllegalArgumentException("Wrong multiplier value: " + multiplier);
            for (int i = 0; i < n; i++) {
                banknotes[i] = new Banknote(SSPUtils.byteToInt(res, 17 + n * 5 + i * 4, 4) * multiplier, new String(res, 17 + n * 2 + i * 3, 3));
            }
        } else {
            multiplier = ByteUtils.toUnsigned(res[11]);
            if (multiplier != 1 && multiplier != 10 && multiplier != 100)
                throw new IllegalArgumentException("Wrong multiplier value: " + multiplier);
            // Below protocol 6 the multiplier comes from byte 11 and each channel value is one
            // unsigned byte. Every banknote takes the unit's own country code, so a value byte of
            // 5 with multiplier 100 gives 500.
            for (int i = 0; i < n; i++) {
                banknotes[i] = new Banknote(ByteUtils.toUnsigned(res[13 + i]) * multiplier, countyCode);
            }
        }
        return new ValidatorSetup(unitType, firmvare, countyCode, banknotes, secures, multiplier, protocol);
    }


    public String getDataset() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(33, null, slaveId);
        checkResult(res);
        // Drops the status byte and decodes the rest with the platform default charset, as
        // getFirmware does.
        final byte[] data = new byte[res.length - 1];
        System.arraycopy(res, 1, data, 0, data.length);
        return new String(data);
    }

    public String getFirmware() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(32, null, slaveId);
        checkResult(res);
        final byte[] data = new byte[res.length - 1];
        System.arraycopy(res, 1, data, 0, data.length);
        return new String(data);
    }


    public int getUnitType() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(5, null, slaveId);
        // Logs the whole raw response at debug level before the status is checked.
        log.debug(ByteUtils.bytesToHexSpaced(res));
        final int error = SSPUtils.getError(res);
        if (error == 240) {
            return ByteUtils.toUnsigned(res[1]);
        }
        throw new SSPException(error);
    }


    public int setChannelInhibits(int mask) throws IOException {
        // Only one byte is sent, built from mask by ByteUtils.toByte.
        final byte[] res = tl.sendPacket(2, new byte[]{ByteUtils.toByte(mask)}, slaveId);
        return SSPUtils.getError(res);
    }

    public void enablePayoutDevice() throws IOException, SSPException {
        // Unlike disablePayoutDevice, this throws on a non-240 status instead of returning it.
        final byte[] res = tl.sendPacket(92, null, slaveId);
        checkResult(res);
    }


    public int disablePayoutDevice() throws IOException {
        final byte[] res = tl.sendPacket(91, null, slaveId);
        return SSPUtils.getError(res);
    }


    public void setRouting(int type, Banknote bn) throws IOException, SSPException {
        checkEncrypt();
        if (type != 0 && type != 1) throw new IllegalArgumentException("Unknown operation type");
        // Payload is the type byte, a 4-byte nominal at offset 1 and, when a country is present, 3
        // country bytes at offset 5, for 8 bytes in all with a 3-letter code.
        final byte[] data = new byte[5 + (bn.getCountry() == null ? 0 : bn.getCountry().length())];
        data[0] = (byte) type;
        SSPUtils.intToByte4(bn.getNominal(), data, 1);
        if (bn.getCountry() != null && !bn.getCountry().isEmpty())
            System.arraycopy(bn.getCountry().getBytes(), 0, data, 5, 3);
        final byte[] res = etl.sendPacket(59, data, slaveId);
        checkResult(res);
    }

    public int getRouting(Banknote bn) throws IOException, SSPException {
        checkEncrypt();
        // Payload is the 4-byte nominal at offset 0 followed by 3 country bytes at offset 4. The
        // routing value returned is the unsigned byte after the status.
        final byte[] data = new byte[4 + bn.getCountry().length()];
        SSPUtils.intToByte4(bn.getNominal(), data, 0);
        if (bn.getCountry() != null)
            System.arraycopy(bn.getCountry().getBytes(), 0, data, 4, 3);
        final byte[] res = etl.sendPacket(60, data, slaveId);
        checkResult(res);
        return ByteUtils.toUnsigned(res[1]);
    }


    public void open() throws IOException {
        port.open();
        // The sequence flag is reset on every open so the first packet after reconnecting starts a
        // fresh sequence.
        tl.resetSeqFlag();
        port.setFlow(Flow.None);
        port.setRTS(false);
    }

    public void close() {
        port.close();
        // Dropping the encrypted layer forces createEncryptedLayer to run again after the next
        // open.
        etl = null;
    }

    private int setGenerator(int data) throws IOException {
        log.debug("set generator");
        // The int is widened to an 8-byte payload by SSPUtils.intToByte8, as for modulus and key
        // exchange.
        return SSPUtils.getError(tl.sendPacket(74, SSPUtils.intToByte8(data), slaveId));
    }

    private int setModulus(int data) throws IOException {
        log.debug("set modulus");
        return SSPUtils.getError(tl.sendPacket(75, SSPUtils.intToByte8(data), slaveId));
    }

    private Result<byte[]> requestKeyExchange(int data) throws IOException {
        log.debug("request key exchange");
        final byte[] response = tl.sendPacket(76, SSPUtils.intToByte8(data), slaveId);
        final int error = SSPUtils.getError(response);
        if (error == 240) {
            // Only the first 8 entries are filled. createEncryptedLayer rejects any result whose
            // length is not exactly 8, so longer replies fail there.
            final byte[] dt = new byte[response.length - 1];
            // the device key follows the status byte in reverse byte order
            for (int i = 0; i < 8; i++) {
                // i = 0 takes response[8] and i = 7 takes response[1], so the eight bytes after
                // the status come out reversed.
                dt[i] = response[8 - i];
            }
            return new Result<>(error, dt);
        }
        // No data is attached, so createEncryptedLayer throws through checkResult on this status
        // before it looks at the missing key.
        return new Result<>(error);
    }

    public void resetCounters() throws IOException, SSPException {
        final byte[] response = tl.sendPacket(89, null, slaveId);
        checkResult(response);
    }

    public Counters getCounters() throws IOException, SSPException {
        final byte[] response = tl.sendPacket(88, null, slaveId);
        checkResult(response);
        // Byte 1 says how many 4-byte counters follow from offset 2; missing ones read as zero.
        // With count 3, stacked, stored and dispensed are read from offsets 2, 6 and 10, and
        // transferred and rejected are 0.
        final int count = ByteUtils.toUnsigned(response[1]);
        final int stacked = (count > 0) ? SSPUtils.byteToInt(response, 2, 4) : 0;
        final int stored = (count > 1) ? SSPUtils.byteToInt(response, 6, 4) : 0;
        final int dispensed = (count > 2) ? SSPUtils.byteToInt(response, 10, 4) : 0;
        final int transferr = (count > 3) ? SSPUtils.byteToInt(response, 14, 4) : 0;
        final int rejected = (count > 4) ? SSPUtils.byteToInt(response, 18, 4) : 0;
        return new Counters(stacked, stored, dispensed, transferr, rejected);
    }


    public void smartEmpty() throws IOException, SSPException {
        checkEncrypt();
        final byte[] res = etl.sendPacket(82, null, slaveId);
        checkResult(res);
    }

    public CashBoxPayout cashboxPayoutData() throws IOException, SSPException {
        final byte[] res = tl.sendPacket(83, null, slaveId);
        log.info("Result=" + ByteUtils.bytesToHexSpaced(res));
        checkResult(res);
        // The last four bytes of the response are read as the second value, however long the reply
        // is.
        return new CashBoxPayout(SSPUtils.convertToPayouts(res, 0), SSPUtils.byteToInt(res, res.length - 4, 4));
    }

    public void emptyAll() throws IOException, SSPException {
        // Uses etl without checkEncrypt, so it needs createEncryptedLayer to have run.
        final byte[] res = etl.sendPacket(63, null, slaveId);
        checkResult(res);
    }


    public int getDenominationLevel(Banknote bn) throws IOException, SSPException {
        final byte[] data = new byte[4 + bn.getCountry().length()];
        SSPUtils.intToByte4(bn.getNominal(), data, 0);
        if (bn.getCountry() != null)
            System.arraycopy(bn.getCountry().getBytes(), 0, data, 4, 3);
        final byte[] res = etl.sendPacket(53, data, slaveId);
        checkResult(res);
        // The level is two bytes in little-endian order after the status: res[1] = 0x2C and res[2]
        // = 0x01 give 44 + 256 = 300.
        return ByteUtils.toUnsigned(res[1]) + ByteUtils.toUnsigned(res[2]) * 256;
    }


    public Map<Banknote, Integer> getAllLevels() throws IOException, SSPException {
        final byte[] res = etl.sendPacket(34, null, slaveId);
        checkResult(res);
        Map<Banknote, Integer> set = new HashMap<>();
        // Byte 1 holds the number of 9-byte entries. Only entries with a positive count go into
        // the map, so denominations at zero are absent instead of mapped to 0.
        for (int i = 0; i < ByteUtils.toUnsigned(res[1]); i++) {
            final int cnt = SSPUtils.byteToInt(res, 2 + i * 9, 2);
            final Banknote bn = SSPUtils.convertToCoin(res, 3 + i * 9);
            if (cnt > 0) {
                set.put(bn, cnt);
            }
        }
        return set;
    }


    public void payoutByDenomination(int type, Map<Banknote, Integer> payouts) throws IOException, SSPException {
        checkEncrypt();
        if (type != 0x19 && type != 0x58) throw new IllegalArgumentException("Unknown operation type");
        // Layout: one entry-count byte, then 9 bytes per entry (2-byte count, 4-byte nominal, 3
        // country bytes), then the type as the last byte. Two entries give 20 bytes, with entries
        // at 1..9 and 10..18 and the type at 19.
        final byte[] data = new byte[2 + payouts.size() * 9];
        data[0] = (byte) payouts.size();
        int i = 0;
        for (Map.Entry<Banknote, Integer> entry : payouts.entrySet()) {
            final int cnt = entry.getValue();
            final Banknote bn = entry.getKey();
            SSPUtils.intToByte(cnt, data, 1 + i * 9, 2);
            SSPUtils.intToByte(bn.getNominal(), data, 3 + i * 9, 4);
            System.arraycopy(bn.getCountry().getBytes(), 0, data, 7 + i * 9, 3);
            i++;
        }
        data[data.length - 1] = (byte) type;
        final byte[] res = etl.sendPacket(70, data, slaveId);
        // A one-byte reply is checked as a status, and 240 returns normally. A longer reply always
        // throws, carrying the status and a cause decoded from the second byte.
        if (res.length == 1) checkResult(res);
        else throw new SSPException(ByteUtils.toUnsigned(res[0]), Messages.getPayoutCause(ByteUtils.toUnsigned(res[1])));

    }

    public void payoutAmount(int type, int sum, String currency) throws IOException, SSPException {
        if (type != 0x19 && type != 0x58) throw new IllegalArgumentException("Unknown operation type");
        // With a 3-letter currency the payload is 8 bytes: the 4-byte sum, 3 currency bytes and
        // the type at byte 7. With null currency only the 4-byte sum is sent and the type is left
        // out.
        final byte[] data = new byte[4 + (currency == null ? 0 : currency.length() + 1)];
        SSPUtils.intToByte4(sum, data, 0);
        if (currency != null) {
            System.arraycopy(currency.getBytes(), 0, data, 4, 3);
            data[7] = (byte) type;
        }
        final byte[] res = etl.sendPacket(51, data, slaveId);
        if (res.length == 1) checkResult(res);
        else throw new SSPException(ByteUtils.toUnsigned(res[0]), Messages.getPayoutCause(ByteUtils.toUnsigned(res[1])));
    }

    public Result<Integer> floatPayout(int type, int total, Banknote minimum) throws IOException {
        if (type != 0x19 && type != 0x58) throw new IllegalArgumentException("Unknown operation type");
        final byte[] data = new byte[7 + minimum.getCountry().length()];
        SSPUtils.intToByte4(total, data, 0);
        SSPUtils.intToByte4(minimum.getNominal(), data, 2);
        if (minimum.getCountry() != null) {
            System.arraycopy(minimum.getCountry().getBytes(), 0, data, 6, 3);
            data[9] = (byte) type;
        }
        final byte[] res = etl.sendPacket(61, data, slaveId);
        // Does not throw on device status; the caller gets the status and, if present, the byte
        // after it through getResult.
        return getResult(res);
    }

    public Result<Integer> floatByDenomination(int type, Map<Banknote, Integer> payouts) throws IOException {
        if (type != 0x19 && type != 0x58) throw new IllegalArgumentException("Unknown operation type");
        // Same 9-byte-per-entry layout as payoutByDenomination, sent as command 68, with the
        // outcome returned through getResult instead of thrown.
        final byte[] data = new byte[2 + payouts.size() * 9];
        data[0] = ByteUtils.toByte(payouts.size());
        int i = 0;
        for (Map.Entry<Banknote, Integer> entry : payouts.entrySet()) {
            final int cnt = entry.getValue();
            final Banknote bn = entry.getKey();
            SSPUtils.intToByte(cnt, data, 1 + i * 9, 2);
            SSPUtils.intToByte(bn.getNominal(), data, 3 + i * 9, 4);
            System.arraycopy(bn.getCountry().getBytes(), 0, data, 7 + i * 9, 3);
            i++;
        }
        data[data.length - 1] = ByteUtils.toByte(type);
        final byte[] res = etl.sendPacket(68, data, slaveId);
        return getResult(res);
    }

    public int setOptions(int mask) throws IOException {
        final byte[] data = new byte[2];
        // The mask is sent as two bytes, and the raw status is returned.
        SSPUtils.intToByte(mask, data, 0, 2);
        final byte[] res = tl.sendPacket(80, data, slaveId);
        return SSPUtils.getError(res);
    }

    public void eventAsk() throws IOException, SSPException {
        checkEncrypt();
        byte[] res = etl.sendPacket(87, null, slaveId);
        checkResult(res);
    }

    public void setDenominationLevel(Banknote coin, int count) throws IOException, SSPException {
        // The count is checked before the encrypted layer so a bad argument fails even when not in
        // encrypted mode. The payload is a 2-byte count, a 4-byte nominal and 3 country bytes.
        if (count <= 0) throw new IllegalArgumentException("Count must be positive");
        checkEncrypt();
        byte[] data = new byte[6 + coin.getCountry().length()];
        SSPUtils.intToByte(count, data, 0, 2);
        SSPUtils.intToByte(coin.getNominal(), data, 2, 4);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty())
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 6, 3);
        final byte[] res = etl.sendPacket(52, data, slaveId);
        checkResult(res);
    }

    public void resetDenominationLevel(Banknote coin) throws IOException, SSPException {
        checkEncrypt();
        byte[] data = new byte[6 + coin.getCountry().length()];
        // Sends the same command-52 layout with a zero count, which setDenominationLevel refuses
        // to accept.
        SSPUtils.intToByte(0, data, 0, 2);
        SSPUtils.intToByte(coin.getNominal(), data, 2, 4);
        if (coin.getCountry() != null && !coin.getCountry().isEmpty())
            System.arraycopy(coin.getCountry().getBytes(), 0, data, 6, 3);
        final byte[] res = etl.sendPacket(52, data, slaveId);
        checkResult(res);
    }

    public SSPLayer getConnector() {
        // Callers share the plain layer with this object, including its packet sequence state.
        return tl;
    }

    /**
     * Any status other than 240 becomes an SSPException with the text from Messages.
     */
    private void checkResult(int result) throws SSPException {
        if (result != 240)
            throw new SSPException(result, Messages.get(result));
    }

    private void checkEncrypt() {
        // Guards every method that needs createEncryptedLayer to have succeeded and close not to
        // have been called since.
        if (etl == null) throw new IllegalStateException("Requires encrypted mode");
    }


    public static byte[] convertToCoin(Banknote banknote) {
        final byte[] res = new byte[7];
        // ByteBuffer writes the nominal big-endian into bytes 0..3, and the first three country
        // bytes follow at 4..6.
        java.nio.ByteBuffer.wrap(res).putInt(0, banknote.getNominal());
        System.arraycopy(banknote.getCountry().getBytes(), 0, res, 4, 3);
        return res;
    }

    public static void checkResult(byte[] answer) throws SSPException {
        // Status is the first byte read as unsigned, so 0xF0 compares equal to 240.
        final int code = ByteUtils.toUnsigned(answer[0]);
        if (code != 240) {
            throw new SSPException(code, Messages.get(code));
        }
    }


    private Result<Integer> getResult(byte[] res) {
        // A reply longer than one byte carries the status and the unsigned second byte; a one-byte
        // reply carries only the status.
        if (res.length > 1) return new Result<>(ByteUtils.toUnsigned(res[0]), ByteUtils.toUnsigned(res[1]));
        else return new Result<>(ByteUtils.toUnsigned(res[0]));
    }
}
