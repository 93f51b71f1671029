/*
 * Drives the vkp80 printer on top of the shared base POS logic and acts as its own info, image,
 * statistic, font and security interface. Identity queries go to a PosModelReader, the four read
 * methods to a PosInfoReader2 and status to a PosAltStatusReader, all sharing the port passed to
 * the base class. getSecurityApi caches the outcome of a byte-level handshake from its first call.
 */
package ru.torteza.hardware.pos.vkp80;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosAltStatusReader;
import ru.torteza.hardware.pos.PosDataReader;
import ru.torteza.hardware.pos.PosInfoProvider;
import ru.torteza.hardware.pos.PosInfoReader2;
import ru.torteza.hardware.pos.PosModelReader;
import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hdw.dev.printer.pos.FontApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.hdw.dev.printer.pos.PrinterReader;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Vkp80Printer extends BasePosApi implements PrinterInfoApi, FontApi, SecurityApi, PrinterReader {

    /**
     * These are protected so subclasses can hand the port and logger straight to ImagePrinting.
     */
    protected BidirectionPort port;
    protected final Logger log;

    private final PosInfoProvider infoReader;
    private final PosDataReader stringInfoReader;

    private final PosStatusProvider statusReader;

    /**
     * Stays null until getSecurityApi first runs the handshake, then holds its true or false
     * result; a failure is never retried.
     */
    private Boolean handshakeOk;


    public Vkp80Printer(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "vkp80", log);
    }

    public Vkp80Printer(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "vkp80", log);
    }

    public Vkp80Printer(BidirectionPort port, PosPrintOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        this.port = port;
        this.log = log;
        this.infoReader = new PosInfoReader2(port);
        this.stringInfoReader = new PosModelReader(port);
        this.statusReader = new PosAltStatusReader(port, log);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusReader.getStatus();
    }

    @Override
    public final PrinterInfoApi getPrinterInfoApi() {
        return this;
    }

    @Override
    public final ImageApi getImageApi() {
        return this;
    }

    @Override
    public PrinterReader getStatisticApi() {
        return this;
    }

    @Override
    public final FontApi getFontApi() {
        return this;
    }

    @Override
    public final String getVendor() {
        return "Custom";
    }

    /**
     * These answers come from the PosModelReader: the id is its error code, the model its device
     * info and the firmware its status text.
     */
    @Override
    public final int getDeviceId() throws IOException {
        return stringInfoReader.getErrorCode();
    }

    @Override
    public final String getModel() throws IOException {
        return stringInfoReader.getDeviceInfo();
    }

    @Override
    public final String getFirmware() throws IOException {
        return stringInfoReader.getStatusText();
    }

    /**
     * The read methods use PosInfoReader2: reply is the model name, status the serial number,
     * error the firmware version, and data the date and time.
     */
    @Override
    public final String readReply() throws IOException {
        return infoReader.getModelName();
    }

    @Override
    public final String readStatus() throws IOException {
        return infoReader.getSerialNumber();
    }

    @Override
    public final String readError() throws IOException {
        return infoReader.getFirmwareVersion();
    }

    @Override
    public final String readData() throws IOException {
        return infoReader.getDateTime();
    }

    @Override
    public final void printBitmapData(int width, int hight, byte character, byte[] bitMap) throws IOException {
        // The command is six header bytes, then hight / 8 bytes for each of width columns; width
        // 12 and hight 24 give 6 + 12 * 3 = 42 bytes, and hight 20 gives two bytes per column.
        byte[] command = new byte[6 + width * (hight / 8)];

        // The casts keep only the low eight bits, so width 300 is sent as 44.
        command[0] = 0x1b; command[1] = 0x26; command[2] = (byte) (hight / 8); command[3] = character; command[4] = character; command[5] = (byte) width;

        // A bitMap longer than the space after the header throws IndexOutOfBoundsException; a
        // shorter one leaves the tail zero.
        System.arraycopy(bitMap, 0, command, 6, bitMap.length);

        port.write(command);
    }

    /**
     * Challenge-response exchange with the printer; returns false on any I/O failure.
     */
    private boolean performHandshake() {
        try {
            log.info("send req");
            port.write((byte) 0x1c, (byte) 0x24, (byte) 0x52);
            byte[] reply = port.read(4);
            log.info("<<" + ByteUtil.toHexString(reply));
            byte[] respReq = buildHandshakeResponse(reply);

            log.info(">>" + ByteUtil.toHexString(respReq));

            port.write(respReq);
            // The confirmation byte is only logged, and any value leads to true.
            byte[] ok = port.read(1);
            log.info("<<" + ByteUtil.toHexString(ok));
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * The reply is three fixed bytes, then four bytes mixed from the challenge with AND, OR, XOR
     * and fixed masks; challenge 01 02 03 04 gives 0xFC, 0x05, 0x00 and 0x4F before
     * ByteUtil.toByte.
     */
    private static byte[] buildHandshakeResponse(byte[] response) {
        byte[] result = new byte[7];
        result[0] = 28; result[1] = 36; result[2] = 87;
        result[3] = ByteUtil.toByte((response[1] & response[3]) | (response[2] ^ 0xFF));
        result[4] = ByteUtil.toByte((response[0] & 0x4B) ^ response[3]);
        result[5] = ByteUtil.toByte((response[1] ^ response[2]) & 0xB4);
        result[6] = ByteUtil.toByte((response[0] ^ response[3]) | 0x4B);

        return result;
    }

    @Override
    public SecurityApi getSecurityApi() {
        if (handshakeOk == null) {
            handshakeOk = performHandshake();
        }
        if (handshakeOk) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public final void execute() {
        // Each call repeats the exchange and discards its result, leaving handshakeOk unchanged.
        performHandshake();
    }
}
