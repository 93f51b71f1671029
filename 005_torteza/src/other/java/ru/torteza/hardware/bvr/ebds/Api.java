/*
 * Drives an EBDS bill validator over a serial port through a Connector, after open() has opened
 * the port. A three-byte Omnibus state array lives across calls: enable/disable change its first
 * byte, stackCash/returnCash its second. Every poll and extended message resends that array, so
 * each exchange carries the latest settings. Auxiliary queries return fixed-length replies that
 * parceAns turns into strings. A firmware update runs startDownloadFirmware, then repeated block
 * calls that each return the next block number to send, then finishDownloadFirmware.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.utils.BU;

/**
 * Методы интерфейса EBDS
 */
public class Api {
    private final SerialPort port;
    private final Connector conn;
    /**
     * Omnibus state sent with every poll and extended message: byte 0 is 0x00 while acceptance is
     * prohibited and 0xFF after enable, and byte 1 carries the Stack (0x20) and Return (0x40)
     * flags.
     */
    private final byte[] data;
    private final Logger log;
    /**
     * Records the last enable/disable call, and is set even when no message went out because
     * data[0] already matched.
     */
    private boolean enable=false;

    /**
     * The Connector shares this port and logger; the port is not opened here, so open() must run
     * before any command.
     */
    public Api(SerialPort port, Logger log) {
        conn = new Connector(port, log);
        this.port = port;
        this.log = log;
        data = new byte[3];
        // Начальные значения Omnibus-данных: приём купюр запрещён
        data[0] = 0x00; //Prohibit Acceptance
        data[1] = 0x1c;
        data[2] = 0x10;
    }

    /**
     * Sends only on a change from prohibited: extended subtype 3 with eight 0xFF bytes, after
     * data[0] is already 0xFF. A second call sends nothing.
     */
    public void enable() throws IOException {
        if (data[0] == 0x00) {
            data[0] = (byte) 0xFF;
            sendExtendedMessage(3, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        }
        enable = true;
    }

    /**
     * Mirror of enable: sends subtype 3 with eight zero bytes only when data[0] is not already
     * 0x00.
     */
    public void disable() throws IOException {
        if (data[0] != 0x00) {
            data[0] = 0x00;
            sendExtendedMessage(3, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        }
        enable = false;
    }

    // Unset action on CASH
    public void unsetCashPolicy(){
        data[1] &= ~0x20; // Unset Stack
        data[1] &= ~0x40; // Unset Return
    }

    /**
     * Clears Return so the two flags are never set together. The Stack flag stays in data, so
     * later polls keep resending it until unsetCashPolicy runs.
     */
    public void stackCash() throws IOException {
        data[1] |= 0x20; // Поставили Stack
        data[1] &= ~0x40; // Unset Return
        sendOmnibusMessage();
    }

    public void returnCash() throws IOException {
        data[1] |= 0x40; // Поставили RETURN
        data[1] &= ~0x20; // Unset Stack
        sendOmnibusMessage();
    }

    /**
     * A poll is a plain Omnibus message carrying the current data bytes.
     */
    public EbdsStatus poll() throws IOException {
        return sendOmnibusMessage();
    }

    public String getAccessorType() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x04}, null);
        // A 21-byte reply yields at most 20 characters, taken from bytes 1..20.
        return parceAns(ans, 21);
    }

    public String getAccessorSerialNumber() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x05}, null);
        return parceAns(ans, 21);
    }

    public int queryDeviceResets() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x02}, null);
        log.info("counts="+ BU.toString(ans));
        if( ans.length < 7) {
            throw new IOException("Wrong answer lenght: " + BU.toString(ans));
        } else {
            // Only the low nibble of each of bytes 1..6 counts, most significant first. For
            // example, nibbles 0,0,0,1,2,3 give 0x123 = 291.
            return ((ans[1] & 0xF) << 20) +
                   ((ans[2] & 0xF) << 16) +
                   ((ans[3] & 0xF) << 12) +
                   ((ans[4] & 0xF) <<  8) +
                   ((ans[5] & 0xF) <<  4) +
                   ((ans[6] & 0xF) <<  0);
        }
    }

    public String getAccessorBootPartNumner() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x06}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorApplicationPartNumber() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x07}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorApplicationId() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x0e}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorVariant() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x08}, null);
        return parceAns(ans, 33);
    }

    public String getAccessorVariantId() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x0f}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorVariantPart() throws IOException {
        byte[] ans = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x09}, null);
        return parceAns(ans, 10);
    }

    public Note getNoteDescription(int id) throws IOException {
        // The accepted range is 1..50; the index goes out as the single extended-data byte of
        // subtype 2.
        if(id<1 || id > 50) throw new IllegalArgumentException("id must be in 1..255");
        byte[] res = sendExtendedMessage(2, new byte[]{(byte)id}).getExtendedData();
        return createNote(res);
    }

    public void reset() throws IOException {
        // Sent through onlySendCommand, so no reply is parsed here; 5000 goes as the timeout
        // argument.
        conn.onlySendCommand(Connector.CMD_AUXILIARY, new byte[]{0x7f, 0x7f, 0x7f}, 5000);
    }

    public void hdwStatus() throws IOException {
        byte[] res = conn.sendCommand(Connector.CMD_AUXILIARY, new byte[]{0x00, 0x00, 0x23}, 5000);
        log.info("hdwStatus = " + BU.toString(res));
    }

     private EbdsStatus sendOmnibusMessage() throws IOException {
        // Reply parsing goes through parceAnswer, so both plain status and extended replies yield
        // an EbdsStatus.
        byte[] res = conn.sendCommand(Connector.CMD_OMNIBUS, data, null);
        return parceAnswer(res);
    }

    /**
     * Запрос статуса устройства с результатом.<br/>
     * Данная операция предназначена только для случая загрузки firmware.
     *
     * @return <code>true</code> - устройство в режиме загрузки firmware. <code>false</code> - иначе.
     * @throws IOException
     */
    public boolean isDownloadMode() throws IOException {
        Reply reply = conn.sendCommand(Connector.CMD_OMNIBUS, data, true, null);
        log.info("Check download mode reply: " + reply);
        // Uses the raw Reply rather than parceAnswer and checks for exactly five data bytes with
        // 0x50 first.
        return reply.getData().length==5 && reply.getData()[0] == 0x50;
    }

    private EbdsStatus sendExtendedMessage(int subType, byte[] extendedData) throws IOException {
        // Request layout is subtype, the three data bytes, then extendedData. For example, enable
        // sends 1+3+8 = 12 bytes.
        byte[] request = new byte[4+extendedData.length];
        request[0] = (byte) subType;
        System.arraycopy(data, 0, request, 1, data.length);
        System.arraycopy(extendedData, 0, request, 4, extendedData.length);
        byte[] res = conn.sendCommand(Connector.CMD_EXTENDED, request, null);
        return parceAnswer(res);
    }

    private EbdsStatus parceAnswer(byte[] res) {
        // A high nibble of 0x2 in the first byte marks a plain status reply, which is passed
        // through whole.
        if( (res[0] & 0xf0) == 0x20) { // Status
            return new EbdsStatus(res, null);
        } else {
            log.info("Ext message: " + BU.toString(res));
            // Otherwise the status is rebuilt as byte 0 plus reply bytes 2..7, and everything from
            // byte 8 on becomes extended data. For example, an 18-byte reply gives 7 status bytes
            // and 10 extended bytes.
            byte[] resData = new byte[7];
            resData[0] = res[0];
            System.arraycopy(res, 2, resData, 1, resData.length-1);
            byte[] resDataExt = new byte[res.length-8];
            System.arraycopy(res, 8, resDataExt, 0, resDataExt.length);
            return new EbdsStatus(resData, resDataExt);
        }
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Logs one line with a star or dash for each flag bit in bytes 1..3, followed by the hex dump.
     * Anything but a 7-byte array throws IllegalArgumentException.
     */
    public void debugData(byte[] data){
        if (data!=null && data.length == 7)
            log.info(((data[1]&1) != 0 ? "*idl" : "-idl" )+" "+
                    ((data[1]&2) != 0 ? "*acc" : "-acc" )+" "+
                    ((data[1]&4) != 0 ? "*esc" : "-esc" )+" "+
                    ((data[1]&8) != 0 ? "*stg" : "-stg" )+" "+
                    ((data[1]&0x10) != 0 ? "*std" : "-std" )+" "+
                    ((data[1]&0x20) != 0 ? "*rtg" : "-rtg" )+" "+
                    ((data[1]&0x40) != 0 ? "*rtd" : "-rtd" )+
                    "|"+
                    ((data[2]&1) != 0 ? "*che" : "-che" )+" "+
                    ((data[2]&2) != 0 ? "*rej" : "-rej" )+" "+
                    ((data[2]&4) != 0 ? "*jam" : "-jam" )+" "+
                    ((data[2]&8) != 0 ? "*ful" : "-ful" )+" "+
                    ((data[2]&0x10) != 0 ? "*att" : "-att" )+" "+
                    ((data[2]&0x20) != 0 ? "*psd" : "-psd" )+" "+
                    ((data[2]&0x40) != 0 ? "*cal" : "-cal" )+
                    "|"+
                    ((data[3]&1) != 0 ? "*pow" : "-pow" )+" "+
                    ((data[3]&2) != 0 ? "*inv" : "-inv" )+" "+
                    ((data[3]&4) != 0 ? "*fal" : "-fal" )+

                    "| hex="+BU.toString(data));
        else throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
    }

    public void debugData2(byte[] data){
        // Same bits as debugData, but one log line per flag.
        if (data!=null && data.length == 7){
            log.info("-------------------------------");
            if ((data[1]&1)!=0) log.info("* Idling"); else log.info("- Idling");
            if ((data[1]&2)!=0) log.info("* Accepting"); else log.info("- Accepting");
            if ((data[1]&4)!=0) log.info("* Escrowed"); else log.info("- Escrowed");
            if ((data[1]&8)!=0) log.info("* Stacking"); else log.info("- Stacking");
            if ((data[1]&0x10)!=0) log.info("* Stacked");  else log.info("- Stacked");
            if ((data[1]&0x20)!=0) log.info("* Returning"); else log.info("- Returning");
            if ((data[1]&0x40)!=0) log.info("* Returned"); else log.info("- Returned");
            log.info("-------------------------------");
            if ((data[2]&1)!=0) log.info("* Cheated"); else log.info("- Cheated");
            if ((data[2]&2)!=0) log.info("* Rejected"); else log.info("- Rejected");
            if ((data[2]&4)!=0) log.info("* Jammed"); else log.info("- Jammed");
            if ((data[2]&8)!=0) log.info("* Stacker Full"); else log.info("- Stacker Full");
            if ((data[2]&0x10)!=0) log.info("* Cassette Attached"); else log.info("- Cassette Attached");
            if ((data[2]&0x20)!=0) log.info("* Paused"); else log.info("- Paused");
            if ((data[2]&0x40)!=0) log.info("* Calib in progress");  else log.info("- Calibration in progress");
            log.info("-------------------------------");
            if ((data[3]&1)!=0) log.info("* Power Up");else log.info("- Power Up");
            if ((data[3]&2)!=0) log.info("* Invalid Command"); else log.info("- Invalid Command");
            if ((data[3]&4)!=0) log.info("* Failure");else log.info("- Failure");
            log.info("-------------------------------");
            // Bits 3..7 of byte 3; for example, 0x1C & 0xF8 = 0x18, shifted right by 3, gives 3.
            log.info("Bill Value "+((data[3]&0xF8)>>3));
        } else throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
    }

    /**
     * On the expected length, byte 0 is skipped and only letters and digits from the rest are
     * kept.
     */
    private String parceAns(byte[] ans, int len) {
        if(ans.length == len){
            String res = "";
            for (int i = 1; i < ans.length; i++) {
                char symbol = (char)ans[i];
                if( Character.isLetterOrDigit(symbol))  res += symbol;
            }
            return res;
        } else {
            // On a length mismatch, the reply is logged and len-1 zeros are returned instead of
            // throwing. For example, len 21 yields twenty '0' characters.
            log.error("Wrong ans="+BU.toString(ans));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len-1; i++) {
                sb.append("0");
            }
            return sb.toString();
        }
    }

    public Note createNote(byte[] data) {
        // A zero third byte yields null with no further parsing.
        if (data[2]==0x00) return null;
        try {
            // Byte 0 is the index, bytes 1..3 become a three-character string, bytes 4..6 are
            // parsed as an integer, and bytes 7..9 are parsed after removing '+'. A number that
            // fails to parse is logged and gives null.
            return new Note(data[0],
                    new String(data, 1, 3),
                    Integer.parseInt(new String(data, 4, 3)),
                    Integer.parseInt(new String(data, 7, 3).replace("+", "")));
        } catch (NumberFormatException ex) {
            log.error("Error on parce note description: " + BU.toString(data), ex);
            return null;
        }
    }

    public Connector getConnector() {
        return conn;
    }

        /**
         * Включение режима обновления Firmware.
         *
         * @throws IOException
         */
        public boolean startDownloadFirmware() throws IOException {
            log.info("Initial poll for download process");
            // An all-zero Omnibus poll read as a raw Reply; a first byte of 0x50 is the same test
            // isDownloadMode uses, and the download command is then skipped.
            Reply res = conn.sendCommand(Connector.CMD_OMNIBUS, new byte[]{0x00, 0x00, 0x00}, true, null);
            log.info("Reply: " + res);
            if (res.getData()[0] == 0x50)
                return true;

            log.info("Start download");
            // Otherwise the download command goes out, and its reply decides the result through
            // isFlashDownload.
            EbdsStatus status = new EbdsStatus(conn.sendCommand(Connector.CMD_DOWNLOAD, new byte[]{0x00, 0x00, 0x10}, 1500), null);
            log.info("Reply: " + res);
            log.info("Download mode: " + status.isFlashDownload());
            return status.isFlashDownload();
        }

        /**
         * Выключение режима обновления Firmware.
         *
         * @throws IOException
         */
        public boolean finishDownloadFirmware() throws IOException {
            byte[] res = conn.sendCommand(Connector.CMD_OMNIBUS, new byte[]{0x00, 0x00, 0x00}, 1500);
            // True only for a non-null reply whose high nibble is 0x2, the same test parceAnswer
            // uses for a status reply.
            return res != null && (res[0] & 0xf0) == 0x20; // Полученные данные: 20H
        }

        public int blockDownloadFirmware(int blockNumber, byte[] data) throws IOException {
            if (data == null || data.length != 32)
                throw new IllegalArgumentException("Data size must be equal to 32 bytes");
            if (blockNumber < 0x0000 || blockNumber > 0x7fff)
                throw new IllegalArgumentException("Block number must be in range 0..32767");

            // Each 4-bit nibble passes through BU.c into its own byte: four for the block number,
            // most significant first, then two per data byte, high nibble first. That gives 4 + 64
            // = 68 bytes.
            byte[] blockData = new byte[data.length * 2 + 4];
            blockData[0] = BU.c((blockNumber >> 12) & 0xf);
            blockData[1] = BU.c((blockNumber >> 8) & 0xf);
            blockData[2] = BU.c((blockNumber >> 4) & 0xf);
            blockData[3] = BU.c((blockNumber) & 0xf);
            for (int i = 0; i < data.length; i++) {
                blockData[4 + 2 * i + 0] = BU.c((data[i] >> 4) & 0xf);
                blockData[4 + 2 * i + 1] = BU.c(data[i] & 0xf);
            }
            Reply res = conn.sendCommand(Connector.CMD_DOWNLOAD, blockData, true, 300);
            if (!res.isNak()) {
                return blockNumber + 1;
            } else {
                log.error("Error reply: " + res);
                // conn.reverseFlag is called on a NAK before the block number is read back from
                // the reply.
                conn.reverseFlag();
                byte[] reply = res.getData();
                // The next block is one past the number in the low nibbles of reply bytes 1..4.
                // For example, nibbles 0,0,1,2 give 0x12 + 1 = 19.
                int retryBlockNumber =
                        ((reply[1] & 0xf) << 12) +
                                ((reply[2] & 0xf) << 8) +
                                ((reply[3] & 0xf) << 4) +
                                ((reply[4] & 0xf)) + 1;
                return retryBlockNumber & 0xffff;
            }
        }

        public int fastBlockDownloadFirmware(int blockNumber, byte[] data) throws IOException {
            if (data == null || (data.length != 32 && data.length != 64))
                throw new IllegalArgumentException("Data size must be equal to 32 or 64 bytes");
            if (blockNumber < 0x0000 || blockNumber > 0x7fff)
                throw new IllegalArgumentException("Block number must be in range 0..32767");

            // Data goes unsplit, behind a two-byte block number stored low byte first. For
            // example, 64 data bytes give a 66-byte frame.
            byte[] blockData = new byte[data.length + 2];
            blockData[1] = BU.c((blockNumber >> 8) & 0xff);
            blockData[0] = BU.c((blockNumber) & 0xff);
            System.arraycopy(data, 0, blockData, 2, data.length);
            Reply res = conn.sendCommand(Connector.CMD_DOWNLOAD, blockData, true, 300);
            if (!res.isNak()) {
                return blockNumber + 1;
            } else {
                byte[] b = res.getData();
                // On a NAK, the next block is one past the number built from reply byte 2 (high)
                // and byte 1 (low), each passed through BU.c.
                return (BU.c(b[2]) << 8 | BU.c(b[1])) + 1;
            }
        }

        /**
         * Указание требуемой скорости обмена данными по последовательному каналу.
         * <p/>
         * Передается идентификатор требуемой скорости. Возвращается идентификатор допустимой скорости. Это может быть как
         * запрошенный параметр, так и максимально допустимый (идентификатор которого передается в случае отличающегося от запрошенного идентификатора).
         *
         * @return параметры порта для выбранной скорости или <code>null</code>
         */
        public SerialParams setMaxBaudRate() {
            // Asks for speed id 4 and accepts only a two-byte reply echoing 80. On a NAK, it
            // retries once with the id the device sent in byte 1. Ids 1..4 map to 9600, 19200,
            // 38400 and 115200 baud; for example, id 3 gives 38400.
            try {
                log.info("Try to select speed 4");
                Reply r = conn.sendCommand(80, new byte[]{4}, false, 500);
                log.info("Result: " + r);
                if (r.getData().length == 2 && r.getData()[0] == 80) {
                    if (r.isNak()) {
                        log.info("Try to select speed " + r.getData()[1]);
                        r = conn.sendCommand(80, new byte[]{r.getData()[1]}, false, 500);
                        log.info("Result: " + r);
                    }

                    if (!r.isNak() && r.getData()[1] > 0) {
                        int[] speeds = new int[]{9600, 19200, 38400, 115200};
                        return new SerialParams(speeds[r.getData()[1] - 1], DataBits.Eight,
                                StopBits.One, Parity.None);
                    } else {
                        log.error("Wrong speed id or NAK");
                    }
                } else {
                    log.error("Wrong answer format");
                }
            } catch (IOException ex) {
                // NOP
            }
            // Reached on a malformed reply, a NAK, a non-positive id or a swallowed IOException.
            // The port itself is never reconfigured here, so the caller must apply any returned
            // parameters.
            return null;
        }

    public SerialPort getPort() {
        return port;
    }
}
