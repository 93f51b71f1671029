/*
 * Wraps each device command as a single opcode, with optional payload bytes, sent through a
 * GptProtocol built on the same port. Each method either returns the reply payload or decodes it.
 * getStatus splits the reply into a three-byte status and any trailing bytes for GptStatus, and
 * logStatus prints it as one fixed-column line. Reject and error codes are turned into text from
 * the package's messages bundle, keyed by two upper-case hex digits.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.hdw.base.SerialConnectionDevice;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

class GptCommands extends SerialConnectionDevice {

    /**
     * Loaded once during class initialization, so a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(GptCommands.class.getPackage()
            .getName() + ".messages");

    private static int STATE_ONE = 1;

    private static int STATE_TWO = 2;

    private final GptProtocol transport;

    private final Logger log;

    public GptCommands(SerialPort port, Logger log) {
        super(port);
        this.transport = new GptProtocol(port, log);
        this.log = log;
    }

    /**
     * This replaces the protocol's built-in defaults of three attempts and 750.
     */
    @Override
    public final void initialize() {
        // One attempt with a 100 ms default timeout.
        transport.configure(1, 100);
    }

    public final void activate() throws IOException {
        transport.send(0x36);
    }

    private void deactivate() throws IOException {
        transport.send(0x35);
    }

    private void clearState() throws IOException {
        transport.send(0x32);
    }

    private void cancel() throws IOException {
        transport.send(0x34);
    }

    public final void setInhibit(boolean inhibit) throws IOException {
        transport.send(inhibit ? 0xf0 : 0xf1);
    }

    public final void setMode(int mode) throws IOException {
        transport.send(0x40, new byte[]{(byte) mode});
    }

    private void clearEscrow() throws IOException {
        transport.send(0xc0);
    }

    public final GptStatus getStatus() throws IOException {
        // The reply payload, with header, code and checksum already removed by GptProtocol.
        byte[] res = transport.send(0xcc);
        try {
            GptStatus status;
            // Exactly three bytes means status only; a longer reply carries extra bytes after the
            // status. A reply shorter than three bytes makes arraycopy throw, which the catch
            // below rethrows as IOException.
            if (res.length == 3) {
                status = new GptStatus(res, null);
            } else {
                byte[] st = new byte[3];
                System.arraycopy(res, 0, st, 0, 3);
                byte[] bar = new byte[res.length - 3];
                System.arraycopy(res, 3, bar, 0, bar.length);
                status = new GptStatus(st, bar);
            }
            return status;
        } catch (Throwable ex) {
            System.out.println("dd=" + ByteUtils.bytesToHexSpaced(res));
            throw new IOException(ex);
        }
    }

    public final void setRequireMode(boolean require) throws IOException {
        transport.send(require ? 0x46 : 0x45);
    }

    public final void setChannelMask(int mask) throws IOException {
        // The 16-bit mask is sent low byte first: 0x0105 goes out as 05 01.
        transport.send(0x41, new byte[]{(byte) mask, (byte) (mask >> 8)});
    }

    private void cancelPayout() throws IOException {
        transport.send(0xc1);
    }

    private void setRejectMask(int mask) throws IOException {
        transport.send(0x42, new byte[]{(byte) mask, (byte) (mask >> 8)});
    }

    public final void accept() throws IOException {
        transport.send(0x80);
    }

    public final void reject() throws IOException {
        transport.send(0x81);
    }

    private void resetDevice() throws IOException {
        transport.send(0xd1);
    }

    public final String getSerialNumber() throws IOException {
        return toHex(transport.send(0xd2));
    }

    private String getPartNumber() throws IOException {
        return toHex(transport.send(0xd3));
    }

    private String getVersion() throws IOException {
        return toHex(transport.send(0xd4));
    }

    public final String getModel() throws IOException {
        return ByteUtils.toPrintableString(transport.send(0xd8)).trim();
    }

    private Date getDate() throws IOException {
        // The first two reply bytes hold year and week in packed decimal; the time of day is
        // zeroed.
        byte[] res = transport.send(0xd5);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 2000 + parseHexByte(res[0]));
        // A week byte of 0x12 is read as 12, not 18.
        cal.set(Calendar.WEEK_OF_YEAR, parseHexByte(res[1]));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public final void logStatus(GptStatus s) {

        // Each flag prints either a marker or the same number of blanks, so successive lines keep
        // their columns; the "+inld" and "+wbil" suffixes are added without padding. Channel and
        // reject code are appended only when present.
        log.info((s.isStacked() ? "*stcd" : "     ") + " " + (s.isEscrow() ? "*escd" : "     ")
                + (s.isFlagB1x20() ? "+inld" : "")
                + " " + (s.isReturned() ? "*retd" : "     ") + " " + (s.isIdling() ? "*idl" : "    ") + " "
                + (s.isAccepting() ? "*accg" : "     ")
                + " " + (s.isStacking() ? "*stcg" : "     ") + " " + (s.isCheated() ? "*che" : "    ") + " "
                + (s.isReturning() ? "*retg" : "     ")
                + " " + (s.isRejected() ? "*rejg" : "     ") + " "
                + (s.isPowerOn() ? "*pon" : "    ") + (s.isPowerOnWithBill() ? "+wbil" : "") + " "
                + (s.isInhibit() ? "*ihb" : "    ")
                + " " + (s.isFlagB2x40() ? "*dis" : "    ") + " "
                + (s.isFlagB2x20() ? "*to" : "   ") + " " + (s.isStackerFull() ? "*sful" : "     ") + "      "
                + " " + (s.isJammed() ? "*sjam" : "     ")
                + " " + (s.isFlagB2x01() ? "*bjam" : "     ")
                + (s.getChannel() != null ? "|Bill type: " + s.getChannel() : "")
                + (s.getRejectCode() != null
                ? "|Reject code: " + ByteUtils.intToHexByte(s.getRejectCode()) + ","
                + getRejectMessage(s.getRejectCode()) : ""));
    }

    /**
     * Any failure, including a missing key, gives "Unknown state" with the code in decimal. Code
     * 10 looks up the key reject.0A.
     */
    public static String getRejectMessage(int code) {
        try {
            return messages.getString("reject." + String.format("%02X", code));
        } catch (Throwable ex) {
            return "Unknown state " + code;
        }
    }

    private static String getErrorMessage(int error) {
        try {
            return messages.getString("error." + String.format("%02X", error));
        } catch (Throwable ex) {
            return "Unknown state " + error;
        }
    }

    private static int parseHexByte(byte value) {
        // Reads the byte's two hex digits as a decimal number, so 0x12 gives 12; a digit above 9
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.format("%02x", value));
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two lower-case hex digits per byte, with no separator; an empty reply gives an empty
            // string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
