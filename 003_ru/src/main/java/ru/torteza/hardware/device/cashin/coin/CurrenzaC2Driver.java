/*
 * Implements ValidatorDevice for a coin device on top of CommandChannel and adds typed reads of
 * tube status, pending activities, setup, identity and diagnostic status. Detection tries each
 * parameter set (here only 38400 8N1), accepts the device when it reports ready and answers a
 * status read, and disconnects in finally after every attempt. In normal use, open comes first,
 * then the queries, then close. handleActivity can be given events from readActivities to dispense
 * a coin for certain ones.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.FirmwareInfo;
import ru.torteza.hardware.device.cashin.validator.ValidatorDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

public final class CurrenzaC2Driver implements ValidatorDevice {

    // параметры соединения
    private final SerialPort port;

    private final CommandChannel transport;
    private final SerialParams[] serialParams;

    private Logger logger;

    public CurrenzaC2Driver(SerialPort serialPort, Logger log) {
        if (serialPort == null) {
            throw new IllegalArgumentException("SerialPort must be not null");
        }
        if (log == null) {
            // A null logger falls back to "cashin", while a null port is rejected before anything
            // is built.
            log = Logger.getLogger("cashin");
        }
        this.logger = log;
        this.port = serialPort;
        this.transport = new CommandChannel(serialPort, log);
        this.serialParams = new SerialParams[]{new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public final void resetDevice() throws IOException {
        // Issues the ready query and a status read, discarding both results.
        transport.isReady();
        poll();
    }

    @Override
    public final FirmwareInfo readFirmware() throws IOException {
        AcceptorInfo info = readIdentity();
        // readIdentity throws when the reply is shorter than 29 bytes, since it slices fixed
        // offsets.
        return new FirmwareInfo(info.getCompany() + " " + info.getModel());
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return serialParams;
    }


    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // Any exception, including runtime ones from short replies, moves on to the next set. The
        // finally block disconnects after each attempt, including a successful one.
        for (SerialParams sp : serialParams) {
            try {
                port.putParams(sp);
                transport.connect();
                if (transport.isReady()) {
                    transport.readStatus();
                    return DeviceType.CurrenzaC2;
                }
            } catch (Exception ex) {
                // пробуем следующие параметры
            } finally {
                transport.disconnect();
            }
        }
        throw new NoSuchDeviceException(
                "Устройство на порте " + port.getName() + " не является " + DeviceType.CurrenzaC2);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.CurrenzaC2;
    }


    // --b. Операции валидатора ---------------------------------------------------
    @Override
    public final void open() throws IOException {
        transport.connect();
    }

    public final boolean isReady() throws IOException {
        return transport.isReady();
    }

    @Override
    public final void close() {
        transport.disconnect();
    }

    // общение с устройством
    public final void poll() throws IOException {
        transport.readStatus();
    }

    // выбор монет для приема
    public final void enableAll() throws IOException {
        // Sets all 32 bits of the four-byte mask sent with command 0x0c.
        int[] mask = new int[]{0xff, 0xff, 0xff, 0xff};
        transport.sendEnableMask(mask);
    }

    public final void disableAll() throws IOException {
        int[] mask = new int[]{0x00, 0x00, 0x00, 0x00};
        transport.sendEnableMask(mask);
    }

    // выдача монет: количество в старшем полубайте, тип в младшем
    public final void dispenseCoin(int cointType, int number) throws IOException {
        // Only the low four bits of each value are kept: type 2 with number 3 gives 0x32, and
        // number 16 wraps to 0.
        int param = ((number & 0xF) << 4) | (cointType & 0xF);
        transport.sendDispense(param);
    }

    // для активности 0x40 с маршрутом 0 или 1 выдаёт одну монету того же канала
    public final void handleActivity(CoinAcceptorStatus activity) throws IOException {
        if (activity.getActivityType() != 0x40) {
            return;
        }
        // The class was checked above, so getRouting here returns the decoded routing rather than
        // -1.
        if ((activity.getRouting() == 0x00) || (activity.getRouting() == 0x01)) {
            dispenseCoin(activity.getChannel(), 0x01);
        }

    }


    /**
     * Читает маску заполненных туб и количество монет
     */
    public final TubeStatus readTubeStatus() throws IOException {
        byte[] ret = transport.readCoinRouting();
        // Bytes 0 and 1 are a big-endian full-tube mask and each remaining byte is one tube count,
        // so a 6-byte reply gives 4 counts. A reply shorter than two bytes throws.
        int isFullTubeMask = ((ret[0] & 0xFF) << 8) | (ret[1] & 0xFF);
        int[] coinCount = new int[ret.length - 2];
        for (int i = 2; i < ret.length; i++) {
            coinCount[i - 2] = ret[i] & 0xFF;
        }
        return new TubeStatus(isFullTubeMask, coinCount);
    }

    /**
     * Возвращает список всех активностей
     */
    public final List<CoinAcceptorStatus> readActivities() throws IOException {
        byte[] data = transport.readPendingEvents();
        if (data == null) {
            return null;
        }
        // A reply equal to the header means no pending events, and yields an empty, immutable
        // list.
        if (Arrays.equals(data, SerialCommander.HEADER)) {
            return Collections.emptyList();
        }
        final List<CoinAcceptorStatus> activities = new ArrayList<>();

        for (int i = 0; i < data.length; ) {
            // A byte with bit 7 or bit 6 set opens a two-byte event of code and parameter, and a
            // lone such byte at the end is dropped. Other bytes are one-byte events, passed twice
            // because their classes ignore the parameter. For example, 0x53 0x02 0x07 gives a 0x40
            // event (channel 3, routing 1) and coin type 7.
            if ((data[i] & 0xC0) != 0) {
                if (i + 1 < data.length) {
                    activities.add(new CoinAcceptorStatus(data[i], data[i + 1]));
                }
                i += 2;
            } else {
                activities.add(new CoinAcceptorStatus(data[i], data[i]));
                i++;
            }
        }

        return activities;
    }

    // --d. Дополнительные команды ---------------------------------------------------
    public final MdbStatus readDeviceSetup() throws IOException {
        byte[] data = transport.readCoinCount();
        // Short replies are zero-padded to 23 bytes so every fixed offset can be read, and the
        // missing fields read as 0.
        if (data.length < 23) {
            byte[] newData = new byte[23];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        // These bytes are read signed, so values of 0x80 and above become negative.
        int featureLevel = data[0];
        String currencyCode = null;
        if ((data[1] & 0xF0) == 0x10) {
            // A code is produced only when the high nibble is 0x1: the low nibble and byte 2 are
            // turned into hex text with its first character cut. Otherwise the code stays null.
            currencyCode = ByteUtils.bytesToHex(new byte[]{(byte) (data[1] & 0xF), data[2]}).substring(1);
        }
        int coinScalingFactor = data[3];
        int decimalPlaces = data[4];
        // The routing value is big-endian from bytes 5 and 6, so 0x01 and 0x02 give 258.
        int coinTypesRouting = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        byte[] coinTypeCredit = new byte[16];
        System.arraycopy(data, 7, coinTypeCredit, 0, 16);
        return new MdbStatus(featureLevel, currencyCode, coinScalingFactor, decimalPlaces, coinTypesRouting, coinTypeCredit);
    }

    public final AcceptorInfo readIdentity() throws IOException {
        byte[] ret = transport.readIdentity();
        logger.info(ByteUtils.bytesToHexSpaced(ret));
        // The bytes are decoded with the platform default charset and sliced by character index,
        // and the fields are not trimmed, so any padding stays.
        String source = new String(ret);
        String manufacturerCode = source.substring(0, 3);
        String serialNumber = source.substring(3, 3 + 12);
        String model = source.substring(15, 15 + 12);

        String version = ByteUtils.bytesToHex(new byte[]{ret[27], ret[28]});
        return new AcceptorInfo(
                manufacturerCode, serialNumber, model, version
        );
    }

    public final DiagnosticStatus readDiagnosticStatus() throws IOException {
        byte[] ret = transport.readExtendedStatus();
        // Missing bytes default to 0, and present bytes are passed signed.
        return new DiagnosticStatus(
                ret.length > 0 ? ret[0] : 0,
                ret.length > 1 ? ret[1] : 0
        );
    }
}
