/*
 * Drives a coin acceptor over a serial port: each command method sends a command byte and optional
 * data through one shared Connection with fixed wait times, then parses the raw answer by fixed
 * byte offsets. A one-byte answer of 0xFF or 0xAA counts as an error and is returned as a code
 * instead of parsed data. The ValidatorApi methods handle the port: look probes parameter sets
 * with an info request, and getValidatorInfo reuses getInfo.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

public class MeiMdbApi2 implements ValidatorApi {
    /**
     * Sixteen-bit masks for enableBillType, whose value is split into a high and a low byte;
     * 0xFFFF sets every bit and 0x0000 clears every bit.
     */
    public static final int ALL_ENABLE = 0xFFFF;
    public static final int ALL_DISABLE = 0x0000;

    private static final int DEFAULT_SLEEP = 400; // Default wait before any read
    private static final int RELIABLE_SLEEP = 250; // Default wait before read on reliable function
    private static final int DEFAULT_DATA_WAIT = 750; // Default waitTime to read all data
    private static final int RELIABLE_DATA_WAIT = 1000; // Default waitTime to read all data

    private final SerialPort port;
    /**
     * Built once over the same port and logger (a null logger falls back to "coin") and used for
     * every request and async read.
     */
    private final Connection connection;
    private Logger log;

    public MeiMdbApi2(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;

        if (this.log == null) {
            this.log = Logger.getLogger("coin");
        }

        connection = new Connection(port, this.log);
    }

    /**
     * Reset validator.
     */
    public int reset() throws IOException {
        // Uses the raw byte-array overload, so 0x08 goes out as is; the result is the first answer
        // byte, whether or not it is an error.
        return getError(connection.sendData(new byte[] { 0x08 }, DEFAULT_SLEEP, 2000, RELIABLE_DATA_WAIT));
    }

    /**
     * Get setup.
     */
    public MdbResult<Setup> getSetup() throws IOException {
        byte[] ans = connection.sendData(0x09, DEFAULT_SLEEP, DEFAULT_DATA_WAIT);
        if (isError(ans))
            return getMdbError(ans);

        // Stays "???" when the high nibble of byte 1 is neither 0x10 nor 0x00; otherwise the low
        // nibble of byte 1 and byte 2 are printed side by side, in hex or decimal.
        String currencyCode = "???";
        int sign = ans[1] & 0xF0;
        if (sign == 0x10) {
            currencyCode = String.format("%x%x", ByteUtils.toByte(ans[1] & 0x0f), ByteUtils.toByte(ans[2]));
        } else if (sign == 0x00) {
            currencyCode = String.format("%d%d", ByteUtils.toByte(ans[1] & 0x0f), ByteUtils.toByte(ans[2]));
        }

        int scaling = ByteUtils.toByte(ans[3]);

        int nominals[] = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each of the 16 coin values at bytes 7 to 22 is multiplied by the scaling factor,
            // e.g. scaling 5 and raw byte 2 give 10.
            nominals[i] = ByteUtils.toByte(ans[7 + i]) * scaling;
        }

        return new MdbResult<Setup>(new Setup(
                ByteUtils.toByte(ans[0]),
                currencyCode,
                scaling,
                ByteUtils.toByte(ans[4]),
                (ByteUtils.toByte(ans[6]) + (ByteUtils.toByte(ans[5]) << 8)),
                nominals
        ));
    }

    /**
     * Tube status.
     */
    public MdbResult<List<TubeStatus>> getTubeStatus() throws IOException {
        byte[] ans = connection.sendData(0x0A, RELIABLE_SLEEP, RELIABLE_DATA_WAIT);
        if (isError(ans))
            return getMdbError(ans);


        List<TubeStatus> res = new LinkedList<TubeStatus>();
        int flag = 0x01;
        // Bytes 0 and 1 form a 16-bit full mask, high byte first; bit i marks tube i full and byte
        // i+2 is its count, so ans[0]=0x00, ans[1]=0x05 marks tubes 0 and 2 full.
        int fullMask = (ByteUtils.toByte(ans[1]) + (ByteUtils.toByte(ans[0]) << 8));
        for (int i =0; i < 16; i++) {
            res.add(new TubeStatus((fullMask & flag) != 0, ans[i + 2]));
            flag <<= 1;
        }
        return new MdbResult<List<TubeStatus>>(res);
    }


    /**
     * Poll.
     */
    public MdbResult<Integer> poll() throws IOException {
        byte[] ans = connection.sendData(0x0b, RELIABLE_SLEEP, RELIABLE_DATA_WAIT);

        if (isError(ans)) {
            return getMdbError(ans);
        }
        // Empty poll case
        if (ans.length == 1) {
            // A single non-error byte is wrapped the same way as an error, carrying that byte as
            // the code.
            return getMdbError(ans);
        }
        // Change validator state
        if (ans.length == 2) {
            // Two bytes are joined high-first into the state value with code 0, e.g. 0x01 0x02
            // gives 258; an answer of any other length ends in IOException.
            return new MdbResult<Integer>(0, ByteUtils.toByte(ans[1]) + (ByteUtils.toByte(ans[0]) << 8));
        }

        throw new IOException("Wrong poll answer: " + ByteUtils.bytesToHexSpaced(ans));
    }


    /**
     * Get info.
     */
    public MdbResult<MdbInfo2> getInfo() throws IOException {
        byte[] ans = connection.sendData(0x0f, new byte[] { 0x00 }, RELIABLE_SLEEP, DEFAULT_DATA_WAIT);
        if (isError(ans)) {
            return getMdbError(ans);
        }

        // Fields sit at fixed offsets: 3 bytes of manufacturer, then 12 of serial and 12 of model,
        // decoded with the platform default charset and trimmed of padding.
        String manufacturer = new String(ans, 0, 3).trim();
        String serial = new String(ans, 3, 12).trim();
        String model = new String(ans, 15, 12).trim();
        // Bytes 27 and 28 are printed in hex and joined by a dot, e.g. 0x01 and 0x10 give "1.10".
        String revision = String.format("%x.%x", ans[27], ans[28]);

        return new MdbResult<MdbInfo2>(new MdbInfo2(
                manufacturer,
                serial,
                model,
                revision,
                ByteUtils.toByte(ans[32])
        ));
    }


    /**
     * Dispense coins.
     */
    public int dispense(int coinId, int count) throws IOException {
        if (coinId < 0 || coinId > 15) {
            throw new IllegalArgumentException("Wrong coinId=" + coinId);
        }
        // count is sent in the high nibble
        if (count <= 0 || count > 15) {
            throw new IllegalArgumentException("Wrong count=" + count);
        }

        log.info("Try to dispense, coin=" + coinId + ", count=" + count);
        // After the checks above both values fit a nibble, so the byte is count*16 + coinId, e.g.
        // count 3 and coin 5 give 0x35.
        byte[] data = new byte[] { ByteUtils.toByte((count << 4) + coinId) };
        byte[] ans = connection.sendData(0x0d, data, RELIABLE_SLEEP, RELIABLE_SLEEP);
        return getError(ans);
    }


    /**
     * Enable coin.
     */
    public int enableBillType(int coinEnable, int dispenseEnable) throws IOException {
        log.info("Enable bill type, coin enable=" + ByteUtils.intToHexByte(coinEnable) + ", dispense enable=" + ByteUtils.intToHexByte(dispenseEnable));
        // The coin mask goes before the dispense mask, each high byte first, e.g. coinEnable
        // 0x1234 becomes 0x12 0x34.
        byte[] mask = new byte[] {
                ByteUtils.toByte((coinEnable & 0xFF00) >> 8),
                ByteUtils.toByte(coinEnable & 0x00FF),
                ByteUtils.toByte((dispenseEnable & 0xFF00) >> 8),
                ByteUtils.toByte(dispenseEnable & 0x00FF)
        };
        return getError(connection.sendData(0x0c, mask, RELIABLE_SLEEP, RELIABLE_DATA_WAIT));
    }


    /**
     * Get accept status.
     */
    public AcceptStatus getAcceptStatus() throws IOException {
        // Reads what has arrived without sending a command; null means nothing arrived, and only a
        // three-byte event is parsed, with its second byte split into high and low nibbles.
        byte[] res = connection.readAsync();
        if (res != null) {
            if (res.length == 3) {
                return new AcceptStatus(ByteUtils.toByte(res[0]), ByteUtils.toByte(res[1] & 0xF0), ByteUtils.toByte(res[1] & 0x0F));
            } else {
                log.error("Unknown event");
            }
        }
        return null;
    }


    /**
     * Diagnostics.
     */
    public MdbResult<Status> diagnostic() throws IOException {
        byte[] ans = connection.sendData(0x0F, new byte[] { 0x05 }, 250, 1000);
        if (isError(ans)) {
            return getMdbError(ans);
        }
        return new MdbResult<Status>(new Status(ByteUtils.toByte(ans[0]), ByteUtils.toByte(ans[1])));
    }

    public MdbResult<Integer> payoutValuePoll() throws IOException {
        byte[] ans = connection.sendData(0x0F, new byte[] {0x04}, 250, 1000);
        if (isError(ans)) {
            return getMdbError(ans);
        }
        return new MdbResult<Integer>(ByteUtils.toByte(ans[0]));
    }


    /* ==================== ValidatorApi ==================== */
    @Override
    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
        port.setRTS(true);
        port.setDTR(true);
    }

    @Override
    public void close() {
        port.close();
    }

    @Override
    public void test() throws IOException {
        
    }


    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        // A result without data becomes IOException, so callers never get a ValidatorInfo from a
        // failed request.
        MdbInfo2 info = getInfo().getData();
        if (info == null) {
            throw new IOException("I/O Error");
        }

        return new ValidatorInfo(info.getModel() + " #" + info.getSerial());
    }


    @Override
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };
    }


    /**
     * Tries each available parameter set and checks that the device answers the info request.
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Each parameter set is tried in turn, and an IOException is logged before the next one is
        // tried; the finally block closes the port even when the device is found, so callers must
        // open it again.
        for (SerialParams params : getAvailableParameters()) {
            try {
                log.info(port.getName() + " Search MEI CF7900MDB with params " + params);

                port.putParams(params);
                port.open();

                MdbResult<MdbInfo2> res = getInfo();
                if (res.getData() != null) {
                    log.info(port.getName() + " Found!");
                    return getDeviceType();
                }

                port.close();
            } catch (IOException ex) {
                log.error(port.getName() + " Not found :(");
            } finally {
                port.close();
            }
        }

        throw new NoSuchDeviceException();
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MeiCF7000;
    }


    /* ==================== Internals ==================== */
    private boolean isError(byte[] res) {
        return res.length == 1 && (0xFF == ByteUtils.toByte(res[0]) || 0xAA == ByteUtils.toByte(res[0])); // single-byte error responses
    }

    private int getError(byte[] res) {
        // The code is the first answer byte; an empty answer throws
        // ArrayIndexOutOfBoundsException.
        return ByteUtils.toByte(res[0]);
    }

    private <T> MdbResult<T> getMdbError(byte[] res) {
        return new MdbResult<T>(getError(res));
    }
}
