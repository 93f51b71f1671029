/*
 * Turns bill validator operations into command bytes, with optional data bytes, sent through a
 * Connector that handles framing, retries and checksums over the serial port given to the
 * constructor. Most setters and requests send their command and drop the reply payload.
 * requestStatus, the identity requests and requestProductionDate decode the payload; the identity
 * requests do it by printing each byte as two hex digits. Reject and error codes become text
 * through a resource bundle keyed by two-digit hex codes. configureForSearch changes the
 * connector's attempt count and timeout, and those values hold for every later call on this
 * instance.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.hdw.base.SerialDeviceApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Api extends SerialDeviceApi {

    /**
     * Loaded once with the class from the package's messages bundle; if the bundle cannot be
     * found, class initialization fails and no Api can be created.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Api.class.getPackage().getName() + ".messages");

    public static final int MODE_POLLED = 1;
    public static final int MODE_ESCROW = 2;
    private final Connector conn;
    private final Logger log;

    public Api(SerialPort port, Logger log) {
        super(port);
        this.conn = new Connector(port, log);
        this.log = log;
    }

    /**
     * Adapts a log4j logger by looking up the slf4j logger of the same name, so all output then
     * goes through slf4j.
     */
    public Api(SerialPort port, org.apache.log4j.Logger log) {
        this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }


    /**
     * One attempt with timeout 100 replaces the connector defaults of three attempts and 750, and
     * the connector keeps them until setParams is called again.
     */
    @Override
    public void configureForSearch() {
        // Костыль для ускорения поиска
        conn.setParams(1, 100);
    }

    public void reset() throws IOException {
        conn.sendMessage(0x36);
    }

    public void resetUnitSetup() throws IOException {
        conn.sendMessage(0x35);
    }

    public void resetStatistics() throws IOException {
        conn.sendMessage(0x32);
    }

    public void resetBillCounter() throws IOException {
        conn.sendMessage(0x34);
    }

    public void setInhibit(boolean inhibit) throws IOException {
        conn.sendMessage(inhibit ? 0xF0 : 0xF1);
    }

    public void setMode(int mode) throws IOException {
        conn.sendMessage(0x40, new byte[]{ByteUtils.toByte(mode)});
    }

    public void requestMode() throws IOException {
        conn.sendMessage(0xC0);
    }

    /**
     * A reply of exactly three bytes is status only. A longer one is split: for example, 7 bytes
     * give 3 status bytes and 4 trailing bytes passed as the second GptStatus argument. A reply
     * under three bytes makes arraycopy throw; that error, like any failure inside GptStatus, is
     * printed in hex to standard output and rethrown as IOException.
     */
    public GptStatus requestStatus() throws IOException {
        byte[] res = conn.sendMessage(0xCC);
        try {
            GptStatus s;
            if (res.length == 3) {
                s = new GptStatus(res, null);
            } else {
                byte[] st = new byte[3];
                System.arraycopy(res, 0, st, 0, 3);
                byte[] bar = new byte[res.length - 3];
                System.arraycopy(res, 3, bar, 0, bar.length);
                s = new GptStatus(st, bar);
            }
            return s;
        } catch (Throwable ex) {
            System.out.println("dd=" + ByteUtils.bytesToHexSpaced(res));
            throw new IOException(ex);
        }
    }

    public void setStackerRequire(boolean require) throws IOException {
        conn.sendMessage(require ? 0x46 : 0x45);
    }

    /**
     * The mask goes low byte first, then the mask shifted right by 8: 0x0105 is sent as 0x05,
     * 0x01.
     */
    public void setBillEnables(int mask) throws IOException {
        conn.sendMessage(0x41, new byte[]{ByteUtils.toByte(mask), ByteUtils.toByte(mask >> 8)});
    }

    public void requestBillEnables() throws IOException {
        conn.sendMessage(0xC1);
    }

    public void setSecurityLevel(int mask) throws IOException {
        conn.sendMessage(0x42, new byte[]{ByteUtils.toByte(mask), ByteUtils.toByte(mask >> 8)});
    }

    public void acceptBill() throws IOException {
        conn.sendMessage(0x80);
    }

    public void returnBill() throws IOException {
        conn.sendMessage(0x81);
    }

    public void readRealTimeClock() throws IOException {
        conn.sendMessage(0xD1);
    }

    /**
     * Each reply byte becomes two lowercase hex digits, so packed decimal digits read as a digit
     * string: 0x12 0x34 gives 1234.
     */
    public String requestSerial() throws IOException {
        return bcdToString(conn.sendMessage(0xD2));
    }

    public String requestAssetNumber() throws IOException {
        return bcdToString(conn.sendMessage(0xD3));
    }

    public String requestFactoryNumber() throws IOException {
        return bcdToString(conn.sendMessage(0xD4));
    }

    public String requestProgramRevision() throws IOException {
        return ByteUtils.toPrintableString(conn.sendMessage(0xD8)).trim();
    }

    /**
     * Byte 0 is a packed two-digit year counted from 2000 and byte 1 is the week of the year:
     * 0x19, 0x07 give week 7 of 2019 at midnight. The day of the week is not set, so it keeps the
     * value from the current date the calendar was created with.
     */
    public Date requestProductionDate() throws IOException {
        byte[] res = conn.sendMessage(0xD5);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 2000 + bcdToInt(res[0]));
        cal.set(Calendar.WEEK_OF_YEAR, bcdToInt(res[1]));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Debug output
     */
    public void debugData(GptStatus s) {
        // Each flag prints a label or blanks of the same width, so successive lines line up. +inld
        // and +wbil are appended only when set and have no padding. Bill type and reject code, the
        // latter with its bundle text, are added only when non-null.
        log.info((s.isStacked() ? "*stcd" : "     ") + " "
                + (s.isEscrow() ? "*escd" : "     ")
                + (s.isFlagB1x20() ? "+inld" : "") + " "
                + (s.isReturned() ? "*retd" : "     ") + " "
                + (s.isIdling() ? "*idl" : "    ") + " "
                + (s.isAccepting() ? "*accg" : "     ") + " "
                + (s.isStacking() ? "*stcg" : "     ") + " "
                + (s.isCheated() ? "*che" : "    ") + " "
                + (s.isReturning() ? "*retg" : "     ") + " "
                + (s.isRejected() ? "*rejg" : "     ") + " "
                + (s.isPowerOn() ? "*pon" : "    ")
                + (s.isPowerOnWithBill() ? "+wbil" : "") + " "
                + (s.isInhibit() ? "*ihb" : "    ") + " "
                + (s.isFlagB2x40() ? "*dis" : "    ") + " "
                + (s.isFlagB2x20() ? "*to" : "   ") + " "
                + (s.isStackerFull() ? "*sful" : "     ") + " "
                + (s.isNeverSet() ? "*soff" : "     ") + " "
                + (s.isJammed() ? "*sjam" : "     ") + " "
                + (s.isFlagB2x01() ? "*bjam" : "     ") + ""
                + (s.getChannel() != null ? "|Bill type: " + s.getChannel() : "")
                + (s.getRejectCode() != null ? "|Reject code: " + ByteUtils.intToHexByte(s.getRejectCode().intValue()) + "," + getRejectMessage(s.getRejectCode().intValue()) : ""));
    }

    /**
     * The key is reject. plus the code as at least two uppercase hex digits, so 10 gives
     * reject.0A. A missing key falls back to Unknown state 10.
     */
    public String getRejectMessage(int code) {
        try {
            return bundle.getString("reject." + String.format("%02X", code));
        } catch (Throwable ex) {
            return "Unknown state " + code;
        }
    }

    /**
     * Uses the same lookup and fallback as getRejectMessage, under the error. prefix.
     */
    public String getErrorMessage(int error) {
        try {
            return bundle.getString("error." + String.format("%02X", error));
        } catch (Throwable ex) {
            return "Unknown state " + error;
        }
    }

    /**
     * Reads a packed decimal byte by printing it in hex and parsing that text as decimal: 0x42
     * gives 42. A nibble above 9, as in 0x4A, makes parseInt throw NumberFormatException.
     */
    private int bcdToInt(byte d) {
        return Integer.parseInt(String.format("%02x", d));
    }

    private String bcdToString(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
