/*
 * Implements the validator interface for the coin changer on top of Connection, turning raw
 * replies into typed results. poll splits the bytes into Activity objects, setup into a Status and
 * tubeStatus into a TubeStatus. The expansion replies become Info and DiagnosticStatus. look
 * probes the port with each entry of the parameter list and reports the device type on the first
 * entry where init succeeds. Driver opens, inits and resets through this class before reading
 * data, then sends coin-type masks and dispense commands through the same Connection.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

public class CurenzaApi implements ValidatorApi {
    private final SerialPort serialPort;
    private final Connection mdbConnection;
    private final SerialParams[] sp;
    private Logger log;

    public CurenzaApi(SerialPort serialPort, Logger log) {
        if (serialPort == null)
            throw new IllegalArgumentException("SerialPort must be not null");
        // A null logger falls back to the cashin logger, and the same instance is handed to
        // Connection.
        if (log == null) log = Logger.getLogger("cashin");
        this.log = log;
        this.serialPort = serialPort;
        mdbConnection = new Connection(serialPort, log);
        // Only one parameter set is offered, so look makes a single probe: 38400 baud, 8 data
        // bits, one stop bit, no parity.
        sp = new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public void test() throws IOException {
        mdbInit();
        reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        Info inf = info();
        // Goes through info, so the device must answer identification with at least 29 bytes.
        return new ValidatorInfo(inf.getCompany() + " " + inf.getModel());
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return sp;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        for (SerialParams params : sp) {
            try {
                // Each probe sets the port parameters before opening; any exception, a timeout
                // included, moves on to the next set.
                serialPort.putParams(params);
                mdbConnection.open();
                if (!mdbConnection.init()) {
                    mdbConnection.close();
                    continue;
                }
                // The reset reply is ignored; a successful init is enough to report the type.
                mdbConnection.reset();
                return getDeviceType();
            } catch (Exception ex) {
                // try the next parameters
            }finally {
                // Runs on every path, so the port is left closed even after a successful probe.
                mdbConnection.close();
            }
        }
        // Reached only when every parameter set failed to open, failed to init, or threw.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является "
                + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CurrenzaC2;
    }

    @Override
    public void open() throws IOException {
        mdbConnection.open();
    }

    public boolean mdbInit() throws IOException {
        return mdbConnection.init();
    }

    @Override
    public void close() {
        mdbConnection.close();
    }

    public final void reset() throws IOException {
        mdbConnection.reset();
    }

    public final void enable() throws IOException {
        // Four mask bytes follow the coin-type opcode; disable sends the same layout with all
        // zeros.
        int[] mask = {0xff, 0xff, 0xff, 0xff};
        mdbConnection.coinType(mask);
    }

    public final void disable() throws IOException {
        int[] mask = {0x00, 0x00, 0x00, 0x00};
        mdbConnection.coinType(mask);
    }

    /**
     * @param cointType - код монеты
     * @param number    - количество развыдаваемых монет
     */
    public void dispense(int cointType, int number) throws IOException {
        // Packs the count into the high nibble and the coin type into the low one, so each is
        // limited to 0..15. Coin type 3 with 5 coins gives 0x53, while a count of 16 wraps to 0.
        int param = (number & 0xF) << 4 | (cointType & 0xF);
        mdbConnection.dispence(param);
    }

    /**
     * выдача монеты, соответствующей эвенту
     */
    public void dispense(Activity activity) throws IOException {
        // Only a coin deposit (type 64) routed 0 or 1 is handed back, as one coin of the same
        // type.
        if (activity.getActivityType() != 64) return;
        if (activity.getCoinRouting() != 0 && activity.getCoinRouting() != 1) return;
        dispense(activity.getCoinType(), 1);
    }

    public TubeStatus tubeStatus() throws IOException {
        byte[] ret = mdbConnection.tubeStatus();
        // The first two bytes form a big-endian full-tube mask and each later byte is one tube's
        // unsigned coin count. A null reply or one shorter than two bytes throws.
        int isFullTubeMask = (ret[0] & 0xFF) << 8 | (ret[1] & 0xFF);
        int[] coinCount = new int[ret.length - 2];
        for (int i = 2; i < ret.length; i++) {
            coinCount[i - 2] = ret[i] & 0xFF;
        }
        return new TubeStatus(isFullTubeMask, coinCount);
    }

    public final List<Activity> poll() throws IOException {
        byte[] data = mdbConnection.poll();
        if (data == null) return null;
        if (Arrays.equals(data, NRIConnection.ACK)) return Collections.emptyList();
        List<Activity> activities = new ArrayList<>();
        // A byte with either of the top two bits set starts a two-byte activity; any other byte is
        // a one-byte status, passed as both arguments. {0x52,0x01,0x0B} yields Activity(0x52,0x01)
        // then Activity(0x0B,0x0B). A flagged last byte with no partner is dropped.
        for (int i = 0; i < data.length; ) {
            if ((data[i] & 0xC0) != 0) {
                if (i + 1 < data.length)
                    activities.add(new Activity(data[i], data[i + 1]));
                i += 2;
            } else {
                activities.add(new Activity(data[i], data[i]));
                i++;

            }
        }

        return activities;
    }

    public final Status setup() throws IOException {
        byte[] data = mdbConnection.setup();
        // Short replies are zero-padded to 23 bytes so the fixed offsets below never run past the
        // end; missing fields read as 0.
        if (data.length < 23) {
            byte[] newData = new byte[23];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        // These bytes are read signed, so a value above 127 comes out negative.
        int featureLevel = data[0];
        String currencyCode = null;
        // A currency code is read only when the high nibble of byte 1 is 1. It is the
        // ByteUtils.bytesToHex text of that byte's low nibble and byte 2, minus its first
        // character; otherwise it stays null.
        if ((data[1] & 0xF0) == 0x10)
            currencyCode = ByteUtils.bytesToHex(new byte[]{(byte) (data[1] & 0xF), data[2]}).substring(1);

        int coinScalingFactor = data[3];
        int decimalPlaces = data[4];
        // Bytes 5 and 6 form a big-endian routing mask; bytes 7 to 22 hold one credit value for
        // each of the 16 coin types.
        int coinTypesRouting = (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
        byte[] coinTypeCredit = new byte[16];
        System.arraycopy(data, 7, coinTypeCredit, 0, coinTypeCredit.length);

        return new Status(featureLevel, currencyCode, coinScalingFactor, decimalPlaces,
                coinTypesRouting, coinTypeCredit);
    }

    public final Info info() throws IOException {
        byte[] ret = mdbConnection.expansionIdentification();
        log.info(ByteUtils.bytesToHexSpaced(ret));
        // Decoded with the platform default charset and cut at fixed offsets: 3 characters of
        // manufacturer, 12 of serial and 12 of model. Bytes 27 and 28 give the version. A shorter
        // reply makes substring or the array access throw.
        String source = new String(ret);
        String manufacturer = source.substring(0, 3);
        String serialNumber = source.substring(3, 15);
        String model = source.substring(15, 27);
        String version = ByteUtils.bytesToHex(new byte[]{ret[27], ret[28]});
        Info info = new Info(manufacturer, serialNumber, model, version);
        return info;
    }


    public final DiagnosticStatus diagnostic() throws IOException {
        byte[] ret = mdbConnection.expansionDiagnistic();
        // Missing bytes read as 0, so an empty reply yields status 0 with sub status 0.
        return new DiagnosticStatus(ret.length > 0 ? ret[0] : 0, ret.length > 1 ? ret[1] : 0);
    }
}
