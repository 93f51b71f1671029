/*
 * Drives an ID003 bill validator through one Id003Protocol that shares the given serial port. Each
 * command method sends one command byte through transact and reads the returned payload.
 * detectType tries the port settings for the preferred or the other speed and checks for a reply
 * with ping. open must come before any command, and close releases the port. readDeviceInfo parses
 * the text info reply into Id003Info, and readFirmware joins its version and build into one
 * string.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import ru.torteza.system.util.ArrayConcat;

/**
 * Купюроприемник, работающий по протоколу ID003.
 */
public final class Id003Validator implements ValidatorDevice {

    private final SerialPort serialPort;
    private final Id003Protocol protocol;

    /**
     * The key is the preferred flag passed to detectType: true maps to 9600 baud and false to
     * 19200. Both use 8 data bits, even parity and one stop bit.
     */
    private Map<Boolean, SerialParams[]> serialParams;

    public Id003Validator(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        this.serialPort = serialPort;
        this.protocol = new Id003Protocol(serialPort);

        this.serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true , new SerialParams[]{new SerialParams(  9600, DataBits.Eight, StopBits.One, Parity.Even)});
        serialParams.put(false, new SerialParams[]{new SerialParams( 19200, DataBits.Eight, StopBits.One, Parity.Even)});
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Returns the preferred settings first, so the order is 9600 and then 19200.
     */
    @Override public SerialParams[] getSerialParams() {
        return ArrayConcat.concatenate(serialParams.get(true),serialParams.get(false));
    }

    @Override public DeviceType getType() {
        return DeviceType.Id003;
    }

    /**
     * The single retry and the 750 ms timeout stay set on the shared protocol after detection
     * returns. Each parameter set is applied, the port is opened and pinged, and any exception
     * moves on to the next set. The finally block closes the port on success as well, so open is
     * needed afterwards.
     */
    @Override public DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        protocol.setRetryCount(1);
        protocol.setTimeout(750);

        for (SerialParams params : serialParams.get(preferred)) {
            try {
                serialPort.putParams(params);

                protocol.openPort();
                ping();

                return null;
            } catch (Exception ex) {
                // пробуем следующие параметры порта
            } finally {
                protocol.closePort();
            }
        }
        throw new NoSuchDeviceException(new StringBuilder().append("Устройство на порте ").append(serialPort.getName()).append(" не является ").append(DeviceType.Id003).toString());
    }

    @Override public void open() throws IOException {
        protocol.openPort();
    }

    @Override public void close() {
        protocol.closePort();
    }

    /**
     * The first payload byte becomes the status and the second the sub-status, both masked to
     * 0–255. A one-byte payload such as 1A gives status 0x1A with sub-status 0.
     */
    public Id003Status readStatus() throws IOException {
        final byte[] res = protocol.transact((byte) 0x11);

        final Id003Status status = new Id003Status();

        if (res.length > 0) {
            status.setStatus(res[0]&0xFF);
        }

        if (res.length >= 2) {
            status.setSubStatus(res[1]&0xFF);
        }

        return status;
    }

    public void ping() throws IOException {

        final byte[] res = protocol.transact((byte) 0x40);
        // Only a one-byte payload equal to 0x50 is accepted. Anything else throws, and detectType
        // counts that as not this device.
        if (res.length != 1 || res[0] != 0x50) {
            throw new IOException("Wrong answer format");
        }

    }

    public Id003Info readDeviceInfo() throws IOException {
        final byte[] res = protocol.transact((byte) 0x88);

        String infoString = "";
        for (int i=0; i<res.length; ++i) {
            char ch = (char) res[i];
            // Non-printable bytes become '?', so the parsing below always works on printable text.
            infoString += ByteUtils.isPrintable(ch)?ch:'?';
        }

        Id003Info info = new Id003Info();
        // Splits on spaces except a space followed by V or v, so an interface name and its version
        // stay in one part. Unless there are exactly four parts, the method returns an Id003Info
        // with every text field null.
        String[] split = infoString.split(" (?![Vv])");
        if (split.length != 4) {
            return info;
        }

        // Group 1 becomes the country. Group 2 is split on '-' into the model number and, when
        // there are exactly two pieces, the stacker type.
        Matcher matcher = Pattern.compile(".*\\((.*{3})\\)-?(.*)").matcher(split[0]);
        if (matcher.find()) {
            info.setCountry(matcher.group(1));
            String[] modelet = matcher.group(2).split("-");
            if (modelet.length == 2) {
                info.setModelNo(modelet[0]);
                info.setStackerType(modelet[1]);
            } else {
                info.setModelNo(modelet[0]);
            }
        }

        // A two-way split at an optional space before V or v gives the interface type and the
        // version. For example, "ABC V1.0" gives "ABC" and "1.0".
        String[] version = split[1].split(" ?(v|V)");
        if (version.length == 2) {
            info.setInterfaceType(version[0]);
            info.setSoftwareVersion(version[1]);
        }

        info.setSoftwareBuild(split[2]);

        return info;
    }

    public String readInfoText() throws IOException {
        final byte[] res = protocol.transact((byte) 0x89);

        String infoString = "";
        // Starts at index 1, so the first payload byte is left out. Characters outside letters,
        // digits and the listed symbols become '?'.
        for (int i=1; i<res.length; ++i) {
            char ch = (char) res[i];
            final boolean isAlphaNum = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
            final boolean isSpecSimb = ch==' ' || ch=='-' || ch=='(' || ch==')' || ch=='_' || ch=='-' || ch=='.' || ch==',' || ch=='/'
                    || ch==':' || ch=='>' || ch=='<' || ch=='[' || ch==']' || ch=='(' || ch==')' || ch=='$' || ch=='%' || ch=='\'' ;
            infoString += (isAlphaNum || isSpecSimb)?ch:'?';
        }
        return infoString;
    }

    public void enableAcceptance() throws IOException {
        // Enable and disable send the same command byte and differ only in their data byte, 01
        // here and 00 in disableAcceptance.
        protocol.transact((byte) 0xc3, new byte[]{0x01});
    }

    public void disableAcceptance() throws IOException {
        protocol.transact((byte) 0xc3, new byte[]{0x00});
    }

    public void sendReset() throws IOException {
        protocol.transact((byte) 0x43);
    }

    public void sendQuery() throws IOException {
        protocol.transact((byte) 0x41);
    }

    public void sendZeroConfig() throws IOException {
        // Two zero data bytes make this a 7-byte frame.
        byte[] ld = new byte[]{ 0x00, 0x00 };
        protocol.transact((byte) 0xc0, ld);
    }

    public void sendAltZeroConfig() throws IOException {
        byte[] ld = new byte[]{ 0x00, 0x00 };
        protocol.transact((byte) 0xc1, ld);
    }

    public void resetDevice() throws IOException {
        // Sends only the ping command; the command byte 0x43 is sent by sendReset.
        ping();
    }

    public FirmwareInfo readFirmware() throws IOException {
        final Id003Info info = readDeviceInfo();
        // If readDeviceInfo could not parse the reply, both values are null and the text becomes
        // "null null".
        return new FirmwareInfo(info.getSoftwareVersion()+" "+info.getSoftwareBuild());
    }

}
