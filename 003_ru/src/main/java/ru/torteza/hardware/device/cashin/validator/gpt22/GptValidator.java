/*
 * Command layer for the validator. Each operation sends one command code through
 * GptPacketLink.exchange and, where the reply matters, turns the returned data bytes into a
 * GptStatus, a hex string or text. GptCashAcceptor drives it from its polling loop with open,
 * reset, setMode, setMask, readStatus, stack and returnBill. Reject and error texts come from a
 * resource bundle keyed by two hex digits. detectType probes the port by opening it and resetting
 * the device with each serial parameter set.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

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

public class GptValidator implements ValidatorDevice {

    /**
     * Loaded when the class initializes. getBundle throws if the bundle is missing, so the class
     * then fails to load.
     */
    private final static ResourceBundle messages = ResourceBundle.getBundle("ru.torteza.hardware.device.cashin.validator.gpt22.messages");
    static private int MODE_ONE = 0x01;
    static private int MODE_TWO = 0x02;
    /**
     * The link wraps the same port held in port. detectType uses port directly to apply serial
     * parameters and to name the port in its error.
     */
    private final GptPacketLink link;
    private final Logger log;
    private SerialPort port;

    public GptValidator(SerialPort port, Logger log) {
        this.link = new GptPacketLink(port, log);
        this.log = log;
        this.port=port;
    }

    private SerialPort getPort() {
        return port;
    }

    private void setPort(final SerialPort port) {
        this.port = port;
    }

    @Override
    public void open() throws IOException {
        link.open();
    }

    @Override
    public void close() {
        link.close();
    }

    private GptPacketLink getLink() {
        return link;
    }

    final public void reset() throws IOException {
            link.exchange(0x36,null,null);
    }

    private void holdEscrow() throws IOException {
        link.exchange(0x35,null,null);
    }

    private void enableAcceptor() throws IOException {
        link.exchange(0x32,null,null);
    }

    private void disableAcceptor() throws IOException {
        link.exchange(0x34,null,null);
    }

    final public void setInhibit(boolean inhibit) throws IOException {
        link.exchange(inhibit ? 0xF0 : 0xF1,null,null);

    }

    final public void setMode(int mode) throws IOException {
        // The mode travels as one data byte, so only its low 8 bits are sent.
        link.exchange(0x40,new byte[]{(byte)mode},null);
    }

    private void requestStatus() throws IOException {
        link.exchange(0xC0,null,null);
    }

    final public GptStatus readStatus() throws IOException {

        byte[] res= link.exchange(0xCC,null,null);
        try {
            if(res.length==3){
                return new GptStatus(res, null);
            }else{
                byte[] st = new byte[3];
                System.arraycopy(res, 0, st, 0, 3);
                byte[] bar = new byte[res.length-3];
                System.arraycopy(res, 3, bar, 0, bar.length);
                return new GptStatus(st, bar);

            }
        }catch(Throwable ex) {
            log.error("dd=" + ByteUtils.bytesToHexSpaced(res));
            throw new IOException(ex);
        }

    }

    final public void setRequireCheck(boolean require) throws IOException {
        link.exchange(require ? 0x46 : 0x45,null,null);
    }

    final public void setMask(int mask) throws IOException {
        // The mask is sent low byte first and only its lower 16 bits go out, so 65535 sends FF FF
        // and 0 sends 00 00.
        link.exchange(0x41,new byte[]{(byte)mask,(byte)(mask>>8)},null);
    }

    private void requestVersion() throws IOException {
        link.exchange(0xC1,null,null);
    }

    private void setMaskSecondary(int mask) throws IOException {
        link.exchange(0x42,new byte[]{(byte)mask,(byte)(mask>>8)},null);
    }

    final public void stack() throws IOException {

        link.exchange(0x80,null,null);

    }

    final public void returnBill() throws IOException {
        link.exchange(0x81,null,null);
    }

    final public String getSerialNumber() throws IOException {
        // Each byte becomes two lowercase hex digits, so bytes 12 AB give "12ab".
        return toHex(link.exchange(0xD2,null,null));
    }

    private String getModel() throws IOException {
        return toHex(link.exchange(0xD3,null,null));
    }

    private String getVersion() throws IOException {
        return toHex(link.exchange(0xD4,null,null));
    }

    final public String getFirmware() throws IOException {
        // The reply is made printable and trimmed of surrounding whitespace before it is stored as
        // firmware text.
        return ByteUtils.toPrintableString(link.exchange(0xD8,null,null)).trim();
    }

    private Date getDate() throws IOException {
        // The first byte is read as a BCD year offset from 2000 and the second as a BCD week of
        // year. The time of day is cleared, and the remaining fields start from the current time.
        byte[] res= link.exchange(0xD5,null,null);
        Calendar cal=new GregorianCalendar();
        cal.set(Calendar.YEAR, 2000+bcdToInt(res[0]));
        cal.set(Calendar.WEEK_OF_YEAR, bcdToInt(res[1]));
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTime();
    }

    final public void logStatus(GptStatus status) {

        log.info(
                (status.isStacked() ? "*stcd" : "     ") + " " +
                        (status.isEscrowed() ? "*escd" : "     ") +
                        (status.isInvalid() ? "+inld" : "") + " " +
                        (status.isReturned() ? "*retd" : "     ") + " " +
                        (status.isIdling() ? "*idl" : "    ") + " " +
                        (status.isAccepting() ? "*accg" : "     ") + " " +
                        (status.isStacking() ? "*stcg" : "     ") + " " +
                        (status.isCheated() ? "*che" : "    ") + " " +
                        (status.isReturning() ? "*retg" : "     ") + " " +
                        (status.isRejected() ? "*rejg" : "     ") + " " +
                        (status.isPowerUp() ? "*pon" : "    ") +
                        (status.isPowerUpWithBill() ? "+wbil" : "") + " " +
                        (status.isInhibited() ? "*ihb" : "    ") + " " +
                        (status.isDisabled() ? "*dis" : "    ") + " " +
                        (status.isTimeout() ? "*to" : "   ") + " " +
                        (status.isStackerFull() ? "*sful" : "     ") + " " +
                        (status.isStackerOut() ? "*soff" : "     ") + " " +
                        (status.isStackerJammed() ? "*sjam" : "     ") + " " +
                        (status.isBillJammed() ? "*bjam" : "     ") +
                        (status.getBillType() != null ? "|Bill type: " + status.getBillType() : "") +
                        (status.getRejectCode() != null ? "|Reject code: " + ByteUtils.intToHexByte(status.getRejectCode()) + "," + rejectReason(status.getRejectCode()) : "")

        );
    }

    /**
     * The key is "reject." plus two uppercase hex digits, so 10 looks up "reject.0A". Any failure,
     * such as a missing key, returns "Unknown state" followed by the number in decimal.
     */
    public static String rejectReason(int state) {
        try {
            return messages.getString("reject." + String.format("%02X", state));
        } catch (Throwable ignored) {
            return "Unknown state " + state;
        }
    }

    private static String errorText(int state) {
        try {
            return messages.getString("error." + String.format("%02X", state));
        } catch (Throwable ignored) {
            return "Unknown state " + state;
        }
    }

    private static int bcdToInt(byte value) {
        // The byte is printed as two hex digits and parsed as decimal, so 0x25 gives 25. A nibble
        // above 9 makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.format("%02x", value));
    }


    private static String toHex(byte[] raw) {
        // Builds the lowercase hex string used by getSerialNumber, two digits per byte.
        final StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    final public void resetDevice() throws IOException {
        reset();
    }

    @Override
    final public FirmwareInfo readFirmware() throws IOException {
       String firmware="";
       firmware=getFirmware();
       return new FirmwareInfo("GPT Protocol v2.2. SN: "+firmware);
    }

    @Override
    final public SerialParams[] getSerialParams() {
        // A single parameter set: 9600 baud, eight data bits, one stop bit, even parity.
        return new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even)};
    }

    @Override
    final public DeviceType detectType(final boolean fastDetect) throws NoSuchDeviceException {
       SerialParams[] params=getSerialParams();
        for(SerialParams param:params){
            try {
                port.putParams(param);
                open();
                reset();
                return DeviceType.GPT22;
            }catch(Exception ex){
                // try the next parameter set
            }  finally {
                link.close();
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является "+ DeviceType.GPT22);
    }

    @Override
    final public DeviceType getType() {
        return DeviceType.GPT22;
    }
}
