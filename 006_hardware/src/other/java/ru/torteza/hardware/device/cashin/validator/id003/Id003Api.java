/*
 * Drives a cash validator over a serial port by turning each high-level call into one command
 * frame sent through a shared Id003Connection and decoding the bytes it returns. Device detection
 * in look tries each port setting for the requested preference in turn, using a short timeout and
 * a single attempt, and closes the port afterwards. Normal use needs open before the command
 * methods and close after them. Every command method passes on the IOException from the connection
 * when the exchange fails.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.ValidatorApi;
import ru.torteza.hardware.device.cashin.validator.ValidatorInfo;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class Id003Api implements ValidatorApi {

    /**
     * Key true holds the preferred setting (9600 baud) and key false holds the fallback (19200
     * baud), both 8 data bits, 1 stop bit, even parity; look picks one array by its flag.
     */
    private Map<Boolean, SerialParams[]> serialParams;
    private Id003Connection id003Connection;
    private SerialPort serialPort;


    public Id003Api(SerialPort serialPort) {
        if (serialPort == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.serialPort = serialPort;
        id003Connection = new Id003Connection(serialPort);

        serialParams = new HashMap<Boolean, SerialParams[]>();

        serialParams.put(true, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)
        });

        serialParams.put(false, new SerialParams[]{
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even)
        });
    }

    public SerialPort getPort() {
        return serialPort;
    }

    @Override
    public final SerialParams[] getAvailableParameters() {
        // Merges the preferred array first, then the fallback one.
        return (SerialParams[]) ArrayUtils.arrayMerge(serialParams.get(true), serialParams.get(false));
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // These setters change the shared connection, so later commands also use one attempt and
        // 750 ms until they are set again.
        id003Connection.setAttempts(1);
        id003Connection.setIoTimeout(750);
        // Any exception, including a failed port setup, moves on to the next setting; the finally
        // block closes the port whether or not reset succeeded.
        for (SerialParams p : serialParams.get(preferred)) {
            try {
                serialPort.putParams(p);
                id003Connection.open();
                reset();
                return null;
            } catch (Exception e) {
            } finally {
                id003Connection.close();
            }
        }
        // Reached only when no setting for this preference produced a valid reset answer.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Id003;
    }

	@Override
	public final void open() throws IOException {
		id003Connection.open();
	}

	@Override
	public final void close() {
		id003Connection.close();
	}

    /**
     * The payload's first byte becomes the status and the second the sub-status, each masked to
     * 0–255; a shorter payload leaves the missing fields unset.
     */
    public final Id003Status poll() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_POLL);
        Id003Status result = new Id003Status();
        if (data.length >= 1)
            result.setStatus(((int) data[0]) & 0xff);
        if (data.length >= 2)
            result.setSubStatus(((int) data[1]) & 0xff);
        return result;
    }

    public final void reset() throws IOException {
        byte[] res = id003Connection.sendCommand(Id003Connection.CMD_RESET);
        // The payload must be exactly one byte equal to 0x50; anything else counts as a failed
        // probe in look and a failed test.
        if ((res.length != 1) || (res[0] != (byte) 0x50))
            throw new IOException("Wrong answer format");
    }

    public final Id003Info identification() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_IDENTIFICATION);
        String text = "";
        for (int i = 0; i < data.length; i++) {
            char symbol = (char) data[i];
            // Non-printable bytes become '?', so the text length always equals the payload length.
            text += ru.torteza.io.util.ByteUtils.isPrintable(symbol) ? symbol : '?';
        }

        Id003Info info = new Id003Info();

        // Splits on spaces not followed by V or v, keeping the version token joined; "X(ABC)-M1-S2
        // IF V1 B7 Z" gives "X(ABC)-M1-S2", "IF V1", "B7", "Z". Any other part count leaves info
        // empty.
        String[] paths = text.split(" (?![Vv])");
        if (paths.length == 4) {
            // The group inside the parentheses becomes the country; the rest after an optional
            // hyphen is split on '-', so "M1-S2" yields model "M1" and stacker "S2", while "M1"
            // alone sets only the model.
            Matcher m = Pattern.compile(".*\\((.*{3})\\)-?(.*)").matcher(paths[0]);
            if (m.find()) {
                info.setCountry(m.group(1));
                String[] modelParts = m.group(2).split("-");
                if (modelParts.length == 2) {
                    info.setModelNo(modelParts[0]);
                    info.setStackerType(modelParts[1]);
                } else
                    info.setModelNo(modelParts[0]);
            }

            // "IF V1" splits into "IF" and "1"; without exactly two pieces neither field is set.
            String[] versionParts = paths[1].split(" ?(v|V)");
            if (versionParts.length == 2) {
                info.setInterfaceType(versionParts[0]);
                info.setSoftwareVersion(versionParts[1]);
            }
            info.setSoftwareBuild(paths[2]);
        }
        return info;
    }

    public final String getBootVersion() throws IOException {
        byte[] data = id003Connection.sendCommand(Id003Connection.CMD_BOOT);
        String text = "";
        // Starts at index 1, so the first payload byte is left out of the returned text.
        for (int i = 1; i < data.length; i++) {
            char symbol = (char) data[i];
            text += ByteUtils.isStringChar(symbol) ? symbol : '?';
        }
        return text;
    }

    public final void disable() throws IOException {
        byte mask = 0x01;
        // Enable and disable send the same command code and differ only in this single data byte.
        id003Connection.sendCommand(Id003Connection.CMD_DISABLE, new byte[]{mask});
    }

    public final void enable() throws IOException {
        byte mask = 0x00;
        id003Connection.sendCommand(Id003Connection.CMD_ENABLE, new byte[]{mask});
    }

    public final void returnCash() throws IOException {
        id003Connection.sendCommand(Id003Connection.CMD_RETURN);
    }

    public final void stackCash() throws IOException {
        id003Connection.sendCommand(Id003Connection.CMD_STACK);
    }

    public final void enableBillTypes() throws IOException {
        // Two zero bytes are sent as the command's data.
        byte[] data = new byte[]{0x00, 0x00};
        id003Connection.sendCommand(Id003Connection.CMD_ENABLEBILLTYPES, data);
    }

    public final void secure() throws IOException {
        byte[] data = new byte[]{0x00, 0x00};
        id003Connection.sendCommand(Id003Connection.CMD_SECURE, data);
    }

    @Override
    public void test() throws IOException {
        reset();
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        Id003Info info = identification();
        // Joins version and build with a space; when identification could not parse the text,
        // these come from an unfilled Id003Info.
        return new ValidatorInfo(info.getSoftwareVersion() + " " + info.getSoftwareBuild());
    }

}
