package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

/**
 * Commands of a SMART Payout device over eSSP.
 */
public final class SmartPayoutDevice {

    /**
     * Default key, that can be vendorKey parameter, processed by
     * {@link SmartPayoutDevice#initCryptoLayer(byte[])}.
     */
    public static final byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0, 0};
    private SerialPort port;
    private int slaveId;
    private SerialParams[] portSettings;
    private Crc16 crc16;
    private PacketTransport transport;
    private Logger logger;

    /**
     *
     * @param port open port.
     * @param slaveId slave id.
     * @param log logger for write logs to.
     */
    public SmartPayoutDevice(final SerialPort port, final int slaveId, final Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }
        this.port = port;
        this.slaveId = slaveId;
        this.logger = log;
        this.portSettings = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
        this.crc16 = new Crc16();
        this.transport = new PacketTransport(port, crc16, log);
        this.transport.setRetryCount(3);
    }

    /**
     * Sends the protocol version command.
     *
     * @return 0xF0 if OK, else value.
     * @throws java.io.IOException
     */
    public final int enableProtocol(final int protocol) throws IOException {
        final byte[] res = transport.sendCommand(6, new byte[]{(byte) protocol}, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Initialize cryptography layer:
     * <ol>
     * <li>Send generator to device.</li>
     * <li>Send modulus to device.</li>
     * <li>Request key exchange and receive device key.</li>
     * <li>Compute the common key from the device key.</li>
     * <li>Put vendor key into the last 8 bytes of the 16 bytes final key.</li>
     * </ol>
     *
     * @param vendorKey 64 bits vendor key.
     * @throws IOException If crypto handshake is wrong or broke.
     * @throws eSSPException
     */
    public final EsspLayer initCryptoLayer(final byte[] vendorKey) throws IOException, eSSPException {
        if (vendorKey == null) {
            throw new NullPointerException("vendor key");
        }
        if (vendorKey.length != 8) {
            throw new IllegalArgumentException("key must be 8 byte length");
        }
        logger.debug("init crypto layer");

        final Random rnd = new SecureRandom();
        // generator
        final BigInteger g = BigInteger.probablePrime(31, rnd);
        // modulus
        final BigInteger n = BigInteger.probablePrime(31, rnd);
        // random
        final BigInteger x = BigInteger.probablePrime(31, rnd);
        // transferred key to device.
        final BigInteger t = g.modPow(x, n);

        // send generator.
        checkResult(sendGenerator(g.intValue()));
        // send modulus.
        checkResult(sendModulus(n.intValue()));
        // send transferred key and receive device key.
        final Result<byte[]> res = requestKeyExchange(t.intValue());
        checkResult(res.getError());

        if (res.getData() == null || res.getData().length == 0) {
            throw new IOException("Device key not received");
        }
        if (res.getData().length != 8) {
            throw new IOException("Device key must be 64 bits lenght");
        }

        logger.debug("b=" + ByteUtils.bytesToHexSpaced(res.getData()));

        // generate final key.
        final BigInteger b = new BigInteger(res.getData());
        final BigInteger key = b.modPow(x, n);
        final byte[] ekey = key.toByteArray();
        final byte[] finalKey = new byte[16];
        System.arraycopy(ekey, 0, finalKey, 8 - ekey.length, ekey.length);
        System.arraycopy(vendorKey, 0, finalKey, 8, vendorKey.length);
        return new EsspLayer(transport, finalKey, crc16, logger);
    }

    /**
     * Requires the validator serial number.
     *
     * @return {@link Result} object with serial number if response is OK,
     * otherwise with the error only.
     * @throws java.io.IOException
     */
    public final Result<Integer> getSerialNumber() throws IOException {
        final byte[] res = transport.sendCommand(12, null, slaveId);
        final int error;
        // read serial number.
        if ((error = res[0] & 0xff) == 0xf0) {
            int serial = 0;
            for (int i = 0; i < 4; i++) {
                serial = (serial << 8) + (res[i + 1] & 0xff);
            }
            // log the raw answer when the value is negative.
            if (serial < 0) {
                logger.info("Serial answer: " + ByteUtils.bytesToHexSpaced(res));
            }
            return new Result<Integer>(error, serial);
        }
        return new Result<Integer>(error);
    }

    /**
     * Resets the device.
     *
     * @return {@code 0xF0} OK.
     * @throws java.io.IOException
     */
    public final int resetDevice() throws IOException {
        final byte[] res = transport.sendCommandWithTimeout(1, null, slaveId, 50000);
        return res[0] & 0xff;
    }

    /**
     * Enable device.
     *
     * @return {@code 0xF0} OK.
     * @throws java.io.IOException
     */
    public final int enable() throws IOException {
        final byte[] res = transport.sendCommand(17, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Disable device.
     *
     * @return {@code 0xF0} OK.
     * @throws java.io.IOException
     */
    public final int disable() throws IOException {
        final byte[] res = transport.sendCommand(10, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Returns the sync status.
     *
     * @return {@code 0xF0} OK.
     * @throws java.io.IOException
     */
    public final int getSyncStatus() throws IOException {
        final byte[] res = transport.sendCommand(9, null, slaveId);
        return res[0] & 0xff;
    }

    /**
     * Poll the device to recieve new data.
     *
     * @return result with the received data.
     *
     * @throws java.io.IOException
     */
    private Result<byte[]> readData() throws IOException {
        final byte[] res = transport.sendCommand(7, null, slaveId);
        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            final byte[] info = new byte[res.length - 1];
            System.arraycopy(res, 1, info, 0, info.length);
            return new Result<byte[]>(error, info);
        }
        return new Result<byte[]>(error);
    }

    /**
     * Returns a string representing the firmware version on the unit.
     *
     * @return Firmware version.
     * @throws java.io.IOException network error.
     */
    public final Result<String> getFirmwareVersion() throws IOException {
        final byte[] res = transport.sendCommand(32, null, slaveId);
        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            final byte[] info = new byte[res.length - 1];
            System.arraycopy(res, 1, info, 0, info.length);
            return new Result<String>(error, new String(info));
        }
        return new Result<String>(error);
    }

    /**
     * Reads the device setup and returns the unit type.
     *
     * @return Unit type.
     * @throws java.io.IOException network error.
     */
    public final Result<Integer> getUnitType() throws IOException {
        final byte[] res = transport.sendCommand(5, null, slaveId);
        logger.info(ByteUtils.bytesToHexSpaced(res));
        // read unit type.
        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            final int unitType = res[1] & 0xff;
            return new Result<Integer>(error, unitType);
        }
        return new Result<Integer>(error);
    }

    /**
     * Open port.
     *
     * @throws java.io.IOException network error.
     */
    public final void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
        port.setRTS(false);
    }

    /**
     * Close port.
     */
    public final void close() {
        port.close();
    }

    /*
    ============= Private functions ============
     */
    private int sendGenerator(final int g) throws IOException {
        logger.debug("set generator");
        final byte[] res = transport.sendCommand(74, ProtocolCodec.toLittleEndian(g), slaveId);
        return res[0] & 0xff;
    }

    private int sendModulus(final int n) throws IOException {
        logger.debug("set modulus");
        final byte[] res = transport.sendCommand(75, ProtocolCodec.toLittleEndian(n), slaveId);
        return res[0] & 0xff;
    }

    private Result<byte[]> requestKeyExchange(final int t) throws IOException {
        logger.debug("request key exchange");
        final byte[] res = transport.sendCommand(76, ProtocolCodec.toLittleEndian(t), slaveId);
        final int error;
        if ((error = res[0] & 0xff) == 0xf0) {
            final byte[] data = new byte[res.length - 1];
            // copy in reversed byte order.
            for (int i = 0; i < 8; i++) {
                data[i] = res[8 - i];
            }
            return new Result<byte[]>(error, data);
        }
        return new Result<byte[]>(error);
    }

    private static void checkResult(int error) throws IOException {
        if (error != 0xf0) {
            throw new IOException(ResultMessages.getErrorMessage(error));
        }
    }
}
