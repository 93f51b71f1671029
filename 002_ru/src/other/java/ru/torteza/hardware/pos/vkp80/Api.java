/*
 * Drives Custom VKP80 printers and is the base for the VKP80-III and VKP80 SX variants. Three
 * extractors built on the same port answer status, model and firmware, and statistic queries, so
 * the object returns itself for its info, statistic, image and font sub-APIs. It also downloads
 * user-defined glyphs with an ESC & command and runs a request, challenge and reply handshake on
 * the port. The outcome of the first handshake, made lazily in getSecurityApi, decides whether
 * this object is offered as a SecurityApi.
 */
package ru.torteza.hardware.pos.vkp80;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.CustomBdInfoExtractor;
import ru.torteza.hardware.pos.CustomBdStateExctractor;
import ru.torteza.hardware.pos.CustomBdStatisticExtractor;
import ru.torteza.hardware.pos.InfoExtractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.StatisticExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi implements InfoApi, StatisticApi, LoadFontApi, SecurityApi {

    protected BidirectionPort port;
    protected final Logger log;
    private final StatisticExtractor statExtr;
    private final InfoExtractor infoExtr;
    private final StateExtractor stateExtr;
    /**
     * Stays null until getSecurityApi first runs the handshake, then holds its outcome so that
     * later calls do not touch the port.
     */
    private Boolean useSecurity;

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port, options, "vkp80", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options, "vkp80", log);
    }

    /**
     * Subclasses call this constructor directly with their own printer id, and every extractor
     * gets the same port as BaseApi.
     */
    public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        this.port = port;
        this.log = log;
        this.statExtr = new CustomBdStatisticExtractor(port);
        this.infoExtr = new CustomBdInfoExtractor(port);
        this.stateExtr = new CustomBdStateExctractor(port, log);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return stateExtr.getState();
    }

    @Override
    public InfoApi getInfoApi() {
        return this;
    }

    @Override
    public ImageApi getImageApi() {
        return this;
    }

    @Override
    public StatisticApi getStatisticApi() {
        return this;
    }

    @Override
    public LoadFontApi getLoadFontApi() {
        return this;
    }

    @Override
    public String getVendor() {
        return "Custom";
    }

    @Override
    public int getModelId() throws IOException {
        return infoExtr.getModelId();
    }

    @Override
    public String getModel() throws IOException {
        return infoExtr.getModel();
    }

    @Override
    public String getFirmware() throws IOException {
        return infoExtr.getFirmware();
    }

    @Override
    public String getPrintedLength() throws IOException {
        return statExtr.getPrintedLength();
    }

    @Override
    public String getCutsNumber() throws IOException {
        return statExtr.getCutsNumber();
    }

    @Override
    public String getRetrackingNumber() throws IOException {
        return statExtr.getRetrackingNumber();
    }

    @Override
    public String getPowerUpNumber() throws IOException {
        return statExtr.getPowerUpNumber();
    }

    /**
     * Load one specified symbol to printer.
     *
     * @param width     in dots
     * @param hight     in dots, sent to the printer in 8-dot units
     * @param character code of the symbol to define
     * @param bitMap    of symbol
     * @throws IOException if communication problem appears error
     */
    @Override
    public void load(int width, int hight, byte character, byte[] bitMap) throws IOException {
        // The command is a 6-byte header plus (hight / 8) bytes per column, so a 12 x 24 glyph
        // needs 3 * 12 = 36 data bytes in a 42-byte array. Integer division drops any remainder of
        // hight below 8.
        byte[] command = new byte[6 + (hight / 8) * width];
        command[0] = 0x1B;//escape
        command[1] = 0x26;
        command[2] = (byte) (hight / 8);
        // The start and end codes of the user-defined range are equal, so exactly one symbol is
        // defined.
        command[3] = character;
        command[4] = character;
        // The cast keeps only the low 8 bits of width.
        command[5] = (byte) width;
        // bitMap may be shorter than the data area, which leaves the rest zero, but not longer, or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(bitMap, 0, command, 6, bitMap.length);
        port.write(command);
    }

    /**
     * Sends a 3-byte request, reads a 4-byte challenge, writes the 7-byte reply built by formAns
     * and reads one acknowledgement byte. The acknowledgement is only logged, so the result is
     * true whenever no IOException is thrown and false at the first one.
     */
    private boolean checkSecurity() {
        try {
            log.info("send req");
            port.write((byte) 0x1C, (byte) 0x24, (byte) 0x52);
            byte[] res = port.read(4);
            log.info("<<" + ByteUtil.toHexString(res));
            res = formAns(res);
            log.info(">>" + ByteUtil.toHexString(res));
            port.write(res);
            log.info("<<" + ByteUtil.toHexString(port.read(1)));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Builds the reply as a fixed 3-byte header followed by four bytes, each a bitwise mix of the
     * challenge bytes, so in must hold at least 4 bytes. The byte operands are sign-extended to
     * int before masking, and in the last byte ^ binds tighter than |, which gives (in[3] ^ in[0])
     * | 0x4B.
     */
    private byte[] formAns(byte[] in) {
        byte[] res = new byte[7];
        res[0] = 0x1C;
        res[1] = 0x24;
        res[2] = 0x57;
        res[3] = ByteUtil.toByte((in[1] & in[3]) | (in[2] ^ 0xFF));
        res[4] = ByteUtil.toByte((in[0] & 0x4B) ^ in[3]);
        res[5] = ByteUtil.toByte((in[2] ^ in[1]) & 0xB4);
        res[6] = ByteUtil.toByte(in[3] ^ in[0] | 0x4B);
        return res;
    }

    @Override
    public SecurityApi getSecurityApi() {
        // Only the first call talks to the printer. A failed handshake is cached as false, so null
        // is returned from then on without retrying.
        if (useSecurity == null)
            useSecurity = checkSecurity();
        return useSecurity ? this : null;
    }

    @Override
    public void process() {
        // Repeats the handshake on every call, and its result is discarded without updating
        // useSecurity.
        checkSecurity();
    }
}
