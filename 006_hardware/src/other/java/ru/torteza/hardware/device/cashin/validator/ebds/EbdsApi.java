/*
 * Drives a bill acceptor over a serial port through an EbdsConnection, which frames, checksums and
 * retries each command. A three-byte state array goes out with every omnibus (0x10) and extended
 * (0x70) command. Enable, disable and the stack or return requests change that array, and the next
 * message carries the change. Replies become EbdsStatus objects through one shared parser, and
 * poll parses NAK replies as well. Auxiliary 0x60 queries read identification strings, counters
 * and the firmware CRC, while 0x50 commands enter firmware download mode, send blocks and choose a
 * baud rate; look probes port settings, and open and close manage the port.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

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
import ru.torteza.io.utils.BU;
import ru.torteza.system.util.ArrayUtils;

public class EbdsApi implements ValidatorApi {
    /**
     * Eight-byte all-ones and all-zeros masks. The static extCurrent, shared by every instance,
     * records which of them matches the last enable or disable.
     */
    private static final byte[] extOn = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] extOff = {0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] extCurrent;
    private SerialPort port;
    private EbdsConnection conn;
    /**
     * Settings for look, keyed by its preferred argument. Both keys hold the same single entry:
     * 9600 baud, seven data bits, even parity and one stop bit.
     */
    private final Map<Boolean, SerialParams[]> serialParams;
    /**
     * Three bytes copied into every omnibus and extended request. data[0] is 0 while disabled and
     * 0xff while enabled, and bits 5 and 6 of data[1] carry the stack and return requests.
     */
    private byte[] data;
    private Logger log;

    public EbdsApi(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort cannot be null");
        }
        this.port = port;
        // EbdsConnection closes the port as it is built, so the port must be opened again before
        // any command is sent.
        conn = new EbdsConnection(port);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        SerialParams defaultParams = new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even);
        serialParams.put(true, new SerialParams[] { defaultParams });
        serialParams.put(false, new SerialParams[] { defaultParams });

        data = new byte[3];
        data[0] = (byte) 0;
        data[1] = (byte) (0x1c);
        data[2] = (byte) (0x10);
        extCurrent = extOff;

        log = Logger.getLogger("cashin");
        log.setAdditivity(false);
    }

    public void enable() throws IOException {
        // Only a change of state is sent, so a second call while data[0] is already 0xff sends
        // nothing. data[0] is set first because sendExtendedMessage copies data into the request,
        // so this same message carries the enabled byte. With data[1] and data[2] as set in the
        // constructor, the request is 03 FF 1C 10 followed by eight FF bytes.
        if (data[0] == 0) {
            data[0] = (byte) 0xff;
            extCurrent = extOn;
            sendExtendedMessage(3, new byte[] { (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff });
        }
    }

    public void disable() throws IOException {
        // Works like enable in reverse: a message goes out only when data[0] is nonzero, with
        // eight zero bytes as extended data.
        if (data[0] != 0) {
            data[0] = (byte)0;
            extCurrent = extOff;
            sendExtendedMessage(3, new byte[] { (byte) 0, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 });
        }
    }

    public void unsetCashPolicy() {
        // Clears both requests locally without sending anything; the next poll carries the cleared
        // bits.
        data[1] &= ~(1 << 5);
        data[1] &= ~(1 << 6);
    }

    public void stackCash() throws IOException {
        // The stack bit is set and the return bit cleared before the omnibus is sent, so 0x1c
        // becomes 0x3c. The bit stays set for every later poll until unsetCashPolicy or returnCash
        // clears it.
        data[1] |= 1 << 5;
        data[1] &= ~(1 << 6);
        sendOmnibusMessage();
    }

    public void returnCash() throws IOException {
        // Works like stackCash with the two bits swapped: 0x1c becomes 0x5c.
        data[1] |= 1 << 6;
        data[1] &= ~(1 << 5);
        sendOmnibusMessage();
    }

    public EbdsStatus poll() throws IOException {
        EbdsStatus status;
        try {
            status = sendOmnibusMessage();
        } catch (EbdsConnection.NAKException ex) {
            status = parceAnswer(ex.getReply());
        }
        return status;
    }

    public String getAccessorType() throws IOException {
        // Each identification query is auxiliary command 60 with a subcommand in its third byte.
        // parceAns returns null unless the reply, counted from its control byte, has exactly the
        // given length, here 21.
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 4 }, null);
        return parceAns(ans, 21);
    }

    public String getAccessorSerialNumber() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 5 }, null);
        return parceAns(ans, 21);
    }

    public String getAccessorBootPartNumner() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 6 }, null);
        return parceAns(ans, 10);
    }

    public String getAccessorApplicationPartNumber() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 7 }, null);
        return parceAns(ans, 10);
    }

    public String getAccessorApplicationId() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 14 }, null);
        return parceAns(ans, 10);
    }

    public String getAccessorVariant() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 8 }, null);
        return parceAns(ans, 33);
    }

    public String getAccessorVariantId() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 15 }, null);
        return parceAns(ans, 10);
    }

    public Note getNoteDescription(int id) throws IOException {
        // Ids outside 1..50 are refused before any message is sent.
        if (id < 1 || id > 50)
            throw new IllegalArgumentException("id must be in 1..255");
        // Sends extended subtype 2 with the id as the only extended byte; the description comes
        // from the reply bytes after the six status bytes.
        byte[] res = sendExtendedMessage(0x2, new byte[] { (byte) id })
                .getExtendedData();
        return createNote(res);
    }

    public void reset() throws IOException {
        conn.sendReset();
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][] { serialParams.get(true),
                serialParams.get(false) });
    }

    @Override
    public DeviceType look(boolean preffered) throws NoSuchDeviceException {
        // Each candidate setting is tried in turn, and the first one on which the connection opens
        // without an exception wins, since getDeviceType itself cannot fail. The finally block
        // closes the connection even on success, so the port is closed when look returns.
        SerialParams[] paramss = serialParams.get(preffered);
        for (SerialParams params : paramss) {
            try {
                port.putParams(params);
                conn.open();
                return getDeviceType();
            } catch(Exception e ) {
                // ignore
            } finally {
                conn.close();
            }
        }
        // Reached only when every setting threw.
        throw new NoSuchDeviceException("Device on port " + port.getName() + " is not a " + getDeviceType());
    }

    private EbdsStatus sendOmnibusMessage() throws IOException {
        // Uses the connection's default timeout and retry count.
        byte[] res = conn.sendCommand(0x10, data, null);
        return parceAnswer(res);
    }

    private EbdsStatus sendExtendedMessage(int subType, byte[] extendedData)
            throws IOException {
        // The request is laid out as subtype, then the three state bytes, then the extended bytes,
        // so eight extended bytes give a 12-byte request.
        byte[] request = new byte[4 + extendedData.length];
        request[0] = (byte) subType;
        System.arraycopy(data, 0, request, 1, data.length);
        System.arraycopy(extendedData, 0, request, 4, extendedData.length);
        byte[] res = conn.sendCommand(0x70, request, null);
        return parceAnswer(res);
    }

    /**
     * res starts at the control byte, as EbdsConnection returns it. A 0x2x reply is used whole. A
     * 0x5x reply gets a fixed seven-byte status with 2 in byte 4, and reply bytes 1..4 become its
     * extra data.
     */
    private EbdsStatus parceAnswer(byte[] res) {
        if ((res[0] & 0xf0) == 0x20)
            return new EbdsStatus(res, null);
        if ((res[0] & 0xf0) == 0x50)
            return new EbdsStatus(new byte[] { 0, 0, 0, 0, 2, 0, 0 },
                    new byte[] { res[1], res[2], res[3], res[4] });
        log.info("Data=" + BU.toString(res));
        // Any other reply is treated as extended. Byte 0 is kept, byte 1 is skipped and bytes 2..7
        // fill the other six status bytes. Everything from byte 8 on becomes the extended data, so
        // the reply must be at least 8 bytes long.
        byte[] resData = new byte[7];
        resData[0] = res[0];
        System.arraycopy(res, 2, resData, 1, resData.length - 1);
        byte[] resData_ = new byte[res.length - 8];
        System.arraycopy(res, 8, resData_, 0, resData_.length);

        return new EbdsStatus(resData, resData_);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Ebds;
    }
    
    @Override
    public void open() throws IOException {
        // Settings are applied only when exactly one preferred setting is available; otherwise the
        // port keeps its current settings.
        if (serialParams.get(true).length == 1) {
            port.putParams(getAvailableParameters()[0]);
        }
        port.open();
    }
    
    @Override
    public void close() {
        port.close();
    }
    
    public void debugData(byte[] data) {
        // Expects a seven-byte status in the layout parceAnswer builds. Each flag bit of bytes 1,
        // 2 and 3 is logged under its label, prefixed by * when set and - when clear, followed by
        // the hex dump.
        if (data == null || data.length != 7)
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        log.info(((data[1] & 1) != 0 ? "*idl": "-idl") + " " +
                 ((data[1] & 2) != 0 ? "*acc": "-acc") +" " +
                 ((data[1] & 4) != 0 ? "*esc": "-esc") + " " +
                 ((data[1] & 8) != 0 ? "*stg": "-stg") + " " +
                 ((data[1] & 0x10) != 0 ? "*std": "-std") + " " +
                 ((data[1] & 0x20) != 0 ? "*rtg": "-rtg") + " " +
                 ((data[1] & 0x40) != 0 ? "*rtd":"-rtd") + "|" +
                 ((data[2] & 1) != 0 ? "*che":"-che") + " " +
                 ((data[2] & 2) != 0 ? "*rej":"-rej") + " " +
                 ((data[2] & 4) != 0 ? "*jam":"-jam") + " " +
                 ((data[2] & 8) != 0 ? "*ful":"-ful") + " " +
                 ((data[2] & 0x10) != 0 ? "*att":"-att") + " " +
                 ((data[2] & 0x20) != 0 ? "*psd":"-psd") + " " +
                 ((data[2] & 0x40) != 0 ? "*cal":"-cal") + "|" +
                 ((data[3] & 1) != 0 ? "*pow":"-pow") + " " +
                 ((data[3] & 2) != 0 ? "*inv":"-inv") + " " +
                 ((data[3] & 4) != 0 ? "*fal":"-fal") + "| hex=" +
                 BU.toString(data)
        );
    }
    
    private String parceAns(byte[] ans, int len) {
        // A string comes back only for a reply of the exact expected length. Byte 0, the control
        // byte, is skipped, and any byte that is not a letter or digit is dropped.
        if (ans.length == len) {
            String res = "";
            for (int i = 1; i < ans.length; ++i) {
                char symbol = (char) ans[i];
                if (Character.isLetterOrDigit(symbol))
                    res += symbol;
            }
            return res;
        }
        else
            return null;
    }

    @Override
    public void test() throws IOException {
        reset();
    }
    
    public Note createNote(byte[] data) {
        // Returns null for a zero third byte or for fewer than ten bytes. Byte 0 is the index,
        // bytes 1..3 the ISO code, 4..6 the base and 7..9 a signed exponent. For example, "005"
        // and "+01" give base 5 and exponent 1, while "-02" gives exponent -2, since only a plus
        // sign is stripped.
        if (data[2] == 0 || data.length < 10) {
            return null;
        }
        try {
            Note n = new Note();
            n.setIndex(data[0]);
            n.setIsoCode(new String(data, 1, 3));
            n.setBase(Integer.parseInt(new String(data, 4, 3)));
            n.setExponent(Integer.parseInt(new String(data, 7, 3).replace("+", "")));
            return n;
        } catch (Exception ex) {
            log.error("Error on parce note description: " + ByteUtils.toString(data), ex);
            return null;
        }
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo(getAccessorBootPartNumner());
    }

    /**
     *    Command: 60х 00 02
     *   Response: the reset counter, one nibble per byte in bytes 1..6
     */
    public int queryDeviceResets() throws IOException {
        byte[] ans = conn.sendCommand(0x60, new byte[] { 0, 0, 2 }, null);
        log.info("counts=" + BU.toString(ans));
        // Bytes 1..6 each contribute their low nibble, most significant first, giving a 24-bit
        // count; nibbles 0,0,0,1,2,3 give 0x123, which is 291.
        return ((ans[1] & 0xf) << 20) + ((ans[2] & 0xf) << 16) + ((ans[3] & 0xf) << 12) + ((ans[4] & 0xf) << 8) + ((ans[5] & 0xf) << 4) + (ans[6] & 0xf);
    }


    //---------- Firmware operation commands ---------------------
    /**
     * get firmware CRC
     * Command: 60х 00 00
     *   Reply: CRC as four nibbles in bytes 1..4
     * @return CRC
     * @throws IOException
     */
    public int getFirmwareCRC() throws IOException {
        byte[] reply = conn.sendCommand(0x60, new byte[] { 0, 0, 0 }, null);
        if (reply == null) {
            throw new IOException("Accept null reply");
        }
        // Four low nibbles are combined, most significant first, so A, B, C, D give 0xABCD.
        int crc = ((reply[1] & 0xf) << 12) | ((reply[2] & 0xf) << 8) | ((reply[3] & 0xf) << 4) | (reply[4] & 0xf);
        return crc;
    }

    /**
     * Command: 60х 00 09
     * @return variant part number
     */
    public String getAccessorVariantPart() throws IOException {
        byte ans[] = conn.sendCommand(0x60, new byte[] { 0, 0, 9 }, null);
        return parceAns(ans, 10);
    }


    /**
     * Ebds_Start_FW_Download
     *
     *   Command: 10х 00 00
     *     Reply: 50х - device is already in download mode
     *            any other - the download command 50х 00 10 is sent
     */
    public boolean startDownloadFirmware() throws IOException {
       try {
           byte[] rez = conn.sendCommand(0x10, new byte[] { 0, 0, 0 }, null);
           // A reply whose high nibble is 5 means download mode is already active, whether it
           // arrives normally or inside a NAK; any other NAK is rethrown.
           if (rez != null && (rez[0] & 0xf0) == 0x50) {
               return true;
           }
       } catch (EbdsConnection.NAKException e) {
           byte[] rez = e.getReply();
           if (rez != null && (rez[0] & 0xf0) == 0x50) {
               return true;
           }
           throw e;
       }
       log.info("Get the device out of normal operation mode and into downloading mode");
       // Otherwise the switch command is sent with a 1500 ms timeout, and the reply's status
       // decides the result.
       EbdsStatus status = new EbdsStatus(conn.sendCommand(0x50, new byte[] { 0, 0, 0x10 }, 1500), null);
       log.debug("Download mode: " + status.isFlashDownload());
       return status.isFlashDownload();
    }

    /**
     * Download firmware block to validator.
     * Command: 50х xxxx блок
     *
     * При корректной доставке блока возвращается номер блока + 1.
     * В случае ошибки передачи аксептор отсылает номер блока, который нужно
     * повторить; он возвращается в виде отрицательного числа.
     * @param data - данные блока
     * @param blockNum
     */
    public int blockDownloadFirmware(final byte data[], int blockNum) throws IOException {
        // Everything is sent as nibbles: four for the block number and two per data byte, so n
        // data bytes give a 4 + 2n byte request. Block 0x012A becomes 0 1 2 A, and data byte 0x3F
        // becomes 3 F.
        byte[] blockData = new byte[4 + 2*data.length];
        blockData[0] = (byte)((blockNum >> 12) & 0xf);
        blockData[1] = (byte)((blockNum >> 8) & 0xf);
        blockData[2] = (byte)((blockNum >> 4) & 0xf);
        blockData[3] = (byte)(blockNum & 0xf);
        for (int i=0; i<data.length; i++) {
             blockData[4 + 2*i + 0] = (byte)((data[i] >> 4) & 0xf);
             blockData[4 + 2*i + 1] = (byte)(data[i] & 0xf);
        }

        try {
            // Makes a single attempt with a 1500 ms timeout; a reply that passes the connection's
            // checks means the block was accepted.
            conn.sendCommand(0x50, blockData, 1500, 1);
            // если все ок
            return blockNum + 1;
        } catch (EbdsConnection.NAKException e) {
            byte[] reply = e.getReply();

            // The block number in the NAK reply is read from nibbles 1..4, incremented, kept to 16
            // bits and returned as -(value + 1). Reported block 5 gives -7, reported 0xFFFF wraps
            // to 0 and gives -1, and a result of -65534 is also turned into -1.
            int retryBlockNumber = ((reply[1] & 0xf) << 12) + ((reply[2] & 0xf) << 8) +
                            ((reply[3] & 0xf) << 4) + (reply[4] & 0xf) + 1;
            retryBlockNumber &= 0xffff;
            int ret = -retryBlockNumber - 1;
            return ret == -65534 ? -1 : ret;
        }
    }

    /**
     * Faster block download with the block number in two bytes.
     *
     * @param data 64 bytes
     * @param blockNum
     */
    public int fastBlockDownloadFirmware(final byte data[], int blockNum) throws IOException {
        // The block number goes first as two bytes, low byte first, followed by the raw data
        // without nibble encoding; block 0x0102 starts with 02 01.
        byte[] blockData = new byte[data.length + 2];
        blockData[1] = (byte)((blockNum >> 8) & 0xff);
        blockData[0] = (byte)(blockNum & 0xff);
        System.arraycopy(data, 0, blockData, 2, data.length);

        try {
            // Makes a single attempt with a 900 ms timeout.
            conn.sendCommand(0x50, blockData, 900, 1);
            // если все ок
            return blockNum + 1;
        } catch (EbdsConnection.NAKException e) {
            // The retry block number is read with its low byte from reply[1] and its high byte
            // from reply[2], then returned as -(number + 1), so block 5 gives -6.
            int retryBlockNumber = 0;
            retryBlockNumber += e.getReply()[2] & 0xff;
            retryBlockNumber <<= 8;
            retryBlockNumber += e.getReply()[1] & 0xff;
            // sendCommand toggles the sequence bit only when a call returns normally, so after a
            // NAK the bit is flipped here.
            conn.reverseFlag();
            int ret = -retryBlockNumber - 1;
            return ret == -65534 ? -1 : ret;
        }
    }


    /**
     * Once loading is completed, firmware switches to normal operation mode
     *
     * Ebds_Stop_FW_Download
     *    Command: 10х 00 00
     *      Reply: 20х - режим загрузки выключен
     *
     * @return true if the device replied with 20х
     */
    public boolean finishDownloadFirmware() throws IOException {
        // A NAK here propagates as an IOException rather than a false result.
        byte[] res = conn.sendCommand(0x10, new byte[] { 0, 0, 0 }, 1500);
        return res != null && (res[0] & 0xf0) == 0x20;
    }

    /**
     * QueryAck - commmand;           SwitchBaudRate - subCommand
     *   Command: 50х 04
     *     xx - supported speed level:
     * 	xx=01 9600bps;
     * 	xx=02 19200bps;
     * 	xx=03 38400bps;
     * 	xx=04 115200bps.
     * @return serial parameters for the selected speed, or null on I/O error
     */
    public SerialParams setMaxBaudRate() {
        byte[] data;
        int speednum = 0;
        try {
            // The first request uses subcommand 04, and reply byte 1 is the speed level. On a NAK,
            // reply byte 1 is sent back as the subcommand, and the level is taken from that second
            // reply.
            try {
                // проверка на поддержку:
                data = conn.sendCommand(0x50, new byte[] { 0x04 }, null);
                speednum = data[1];
            } catch (EbdsConnection.NAKException e) {
                // проверка списка поддерждаваемых режимов
                byte[] reply = e.getReply();
                // и выставление максимального
                data = conn.sendCommand(0x50, new byte[] { (byte)reply[1] }, null);
                speednum = data[1];
            }
        } catch (IOException ex) {
            return null;
        }
        int []speeds = { 9600, 19200, 38400, 115200};
        // Level 1..4 indexes the table, so level 3 gives 38400 baud with the same seven-bit
        // even-parity framing; the port itself is not reconfigured here.
        return new SerialParams(speeds[speednum - 1], DataBits.Seven, StopBits.One,  Parity.Even);
    }

}
