/*
 * Drives a coin device over a serial port. It sends command bytes, some followed by data bytes,
 * through a PacketSender, then decodes the byte replies into setup, coin types, credit count,
 * identity and status results. Each data query first checks for a one-byte reply of 0xFF or 0xAA
 * and, if found, returns that byte as an error code in MdbResult instead of parsing. open() must
 * precede the commands, while detectType opens and closes the port around each attempt itself.
 * readEvent polls for three-byte event replies.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

public final class MeiCf7900Driver implements ValidatorDevice {

    /**
     * These timeout values are handed to the transport, and each command picks the pair or triple
     * it passes.
     */
    private final static int shortTimeout = 400;
    private final static int responseTimeout = 250;
    private final static int longTimeout = 750;
    private final static int longestTimeout = 1000;

    private static int noValue = 0xFFFF;
    private static int pollCount = 0;

    private final SerialPort port;
    private final PacketSender transport;

    /**
     * Falls back to the "coin" logger when the caller passes null, and the same logger is given to
     * the transport.
     */
    private Logger logger;

    public MeiCf7900Driver(SerialPort port, Logger log) {
        this.port = port;
        this.logger = log;
        if (this.logger == null) {
            this.logger = Logger.getLogger("coin");
        }
        this.transport = new PacketSender(port, this.logger);
    }

    public final int readStatus() throws IOException {
        // Uses transact rather than sendCommand and returns only the first reply byte, as an
        // unsigned value from 0 to 255.
        byte[] ans = this.transport.transact(new byte[]{0x08}, shortTimeout, 2000, longestTimeout);
        return 0xFF & ans[0];
    }

    public final MdbResult<DeviceSetup> getSetup() throws IOException {
        byte[] ans = this.transport.sendCommand(0x09, shortTimeout, longTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        String currencyCode = "???";
        // The high nibble of byte 1 chooses the format: 0x1_ prints both parts in hex, 0x0_ prints
        // them in decimal, and anything else keeps "???". For example, bytes 0x16 and 0x43 give
        // "643".
        int headerBits = ans[1] & 0xF0;
        if (headerBits == 0x10) {
            currencyCode = String.format("%x%x", (byte) (ans[1] & 0xF), 0xff & ans[2]);
        } else if (headerBits == 0x00) {
            currencyCode = String.format("%d%d", (byte) (ans[1] & 0xF), 0xff & ans[2]);
        }
        int scaling = ans[3] & 0xff;
        int[] nominals = new int[16];
        for (int i = 0; i < nominals.length; i++) {
            // Each of the 16 credit bytes at offsets 7 to 22 is multiplied by scaling, so byte
            // 0x05 with scaling 0x0A gives 50. The reply therefore needs at least 23 bytes.
            nominals[i] = (ans[i + 7] & 0xff) * scaling;
        }
        return new MdbResult<>(new DeviceSetup(
                ans[0] & 0xff, currencyCode, scaling,
                ans[4] & 0xff, (ans[6] & 0xff) + ((ans[5] & 0xff) << 8), nominals
        ));
    }

    public final MdbResult<List<TubeStatus>> getCoinTypes() throws IOException {
        byte[] ans = this.transport.sendCommand(0x0A, responseTimeout, longestTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        List<TubeStatus> res = new LinkedList<>();
        int t = 1;
        // Bytes 0 and 1 form a big-endian 16-bit mask. Bit i, walked by t = 1, 2, 4 and so on,
        // sets the flag of the i-th TubeStatus, which is paired with byte i+2. A mask of 0x0005
        // flags entries 0 and 2.
        int l = (ans[1] & 0xFF) + ((ans[0] & 0xFF) << 8);
        for (int i = 0; i < 16; i++) {
            res.add(new TubeStatus((l & t) != 0, ans[i + 2]));
            t <<= 1;
        }
        return new MdbResult<>(res);
    }

    public final MdbResult<Integer> getCreditCounter() throws IOException {
        byte[] ans = this.transport.sendCommand(0x0b, responseTimeout, longestTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        // A one-byte reply becomes an error code and a two-byte reply becomes a big-endian count,
        // so 0x01 and 0x2C give 300. Any other length throws IOException.
        if (ans.length == 1) {
            return toErrorResult(ans);
        } else if (ans.length == 2) {
            return new MdbResult<>(0, (ans[1] & 0xFF) + ((ans[0] & 0xFF) << 8));
        }
        throw new IOException("Wrong poll answer: " + ByteUtils.bytesToHexSpaced(ans));
    }

    public final MdbResult<MdbInfo> getIdentity() throws IOException {
        // Sub-command 0x00 of command 0x0F returns the identity. The reply is sliced at fixed
        // offsets: 3 bytes, then 12, then 12, then version bytes at 27 and 28, and a value at 32,
        // so it needs at least 33 bytes.
        byte[] ans = this.transport.sendCommandWithData(0x0f, new byte[]{0x00}, responseTimeout, longTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        String manufCode = new String(ans, 0, 3).trim();
        String serialNumber = new String(ans, 3, 12).trim();
        String modelDescription = new String(ans, 15, 12).trim();
        // The version bytes print in hex without padding, so 0x01 and 0x0A give "1.a".
        String softwareVersion = String.format("%x.%x", ans[27], ans[28]);
        return new MdbResult<>(new MdbInfo(
                manufCode, serialNumber, modelDescription, softwareVersion, ans[32] & 0xff
        ));
    }

    public final int dispense(int coinId, int count) throws IOException {
        // The coin id must fit the low nibble of the single data byte, so only 0 to 15 pass.
        if (coinId < 0 || coinId > 15) {
            throw new IllegalArgumentException("Wrong coinId=" + coinId);
        }
        // количество передаётся в старшем полубайте
        if (count <= 0 || count > 15) {
            throw new IllegalArgumentException("Wrong count=" + count);
        }
        logger.info("Try to dispense, coin=" + coinId + ", count=" + count);
        // With coin 3 and count 2, the data byte is 0x23.
        byte[] data = new byte[]{(byte) ((count << 4) + coinId)};
        byte[] ans = this.transport.sendCommandWithData(0x0d, data, responseTimeout, responseTimeout);
        return 0xff & ans[0];
    }

    public final int enableCoins(int coinEnable, int dispenseEnable) throws IOException {
        logger.info("Enable bill type, coin enable=" + ByteUtils.intToHexByte(coinEnable) +
                ", dispense enable=" + ByteUtils.intToHexByte(dispenseEnable));

        // Both 16-bit masks are sent big-endian with the coin mask first, so 0x00FF and 0x0003
        // become 00 FF 00 03. Bits above 15 are dropped.
        byte[] mask = new byte[]{
                (byte) ((coinEnable >> 8) & 0xff), (byte) (coinEnable & 0xff),
                (byte) ((dispenseEnable >> 8) & 0xff), (byte) (dispenseEnable & 0xff),
        };
        byte[] ans = this.transport.sendCommandWithData(0x0c, mask, responseTimeout, longestTimeout);
        return 0xff & ans[0];
    }

    public final AcceptStatus readEvent() throws IOException {
        byte[] res = this.transport.poll();
        if (res != null && res.length == 3) {
            // Byte 0 is read unsigned. Byte 1 is split into its high nibble, kept in place rather
            // than shifted (0x35 gives 0x30), and its low nibble; byte 2 is not read. A null
            // reply, or a reply of any other length, returns null, and other lengths are logged.
            return new AcceptStatus(0xff & res[0], (byte) (res[1] & 0xF0), (byte) (res[1] & 0xF));
        } else if (res != null) {
            logger.error("Unknown event");
        }
        return null;
    }

    public final MdbResult<DeviceStatus2> getStatus() throws IOException {
        // Sub-command 0x05 of 0x0F returns the main code in byte 0 and the sub-code in byte 1.
        byte[] ans = this.transport.sendCommandWithData(0x0F, new byte[]{0x05}, responseTimeout, longestTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        return new MdbResult<>(new DeviceStatus2(
                ans[0] & 0xff, ans[1] & 0xff
        ));
    }

    private MdbResult<Integer> getErrorCode() throws IOException {
        // Sub-command 0x04 of 0x0F, and only the first reply byte is kept as the code.
        byte[] ans = this.transport.sendCommandWithData(0x0F, new byte[]{0x04}, responseTimeout, longestTimeout);
        if (isAck(ans)) {
            return toErrorResult(ans);
        }
        return new MdbResult<Integer>(ans[0] & 0xff);
    }

    @Override
    public final void open() throws IOException {
        // After opening, flow control is turned off and RTS and DTR are raised, in that order, on
        // each call.
        this.port.open();
        this.port.setFlow(Flow.None);
        this.port.setRTS(true);
        this.port.setDTR(true);
    }

    @Override
    public final void close() {
        this.port.close();
    }

    @Override
    public final void resetDevice() throws IOException {

    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        // When getIdentity yields no data, this throws IOException instead of returning a firmware
        // string.
        MdbInfo info = getIdentity().getData();
        if (info != null) {
            return new FirmwareInfo(info.getModel() + " #" + info.getSerial());
        }
        throw new IOException("I/O Error");
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // Each parameter set is tried by opening the port, asking for the identity and closing the
        // port in finally, so the port is closed on return even after a success. An IOException or
        // a reply without data moves on to the next set, and running out of sets throws
        // NoSuchDeviceException.
        for (SerialParams serialParams : getSerialParams()) {
            try {
                logger.info(this.port.getName() + " Search MEI CF7900MDB with params " + serialParams);
                this.port.putParams(serialParams);
                this.port.open();
                MdbResult<MdbInfo> res = getIdentity();
                if (res.getData() != null) {
                    logger.info(this.port.getName() + " Found!");
                    return getType();
                } else {
                    continue;
                }
            } catch (IOException ex) {
                logger.error(this.port.getName() + " Not found :(");
            } finally {
                port.close();
            }
        }
        throw new NoSuchDeviceException();
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.MeiCF7000;
    }

    // однобайтный ответ 0xFF или 0xAA содержит код вместо данных
    private static boolean isAck(byte[] res) {
        // Only a reply of exactly one byte counts, so a longer reply starting with 0xFF is still
        // parsed as data.
        return res.length == 1 && (0xFF == (res[0] & 0xFF) || 0xAA == (res[0] & 0xFF));
    }

    private static int toValue(byte[] res) {
        return res[0] & 0xff;
    }

    /**
     * Generic, so each query can return its error code in its own result type.
     */
    private <T> MdbResult<T> toErrorResult(byte[] res) {
        return new MdbResult<T>(toValue(res));
    }

}
