/*
 * Drives a bill validator over a serial port by building request payloads, passing them to
 * EbdsConnection.exchange and turning the replies into EbdsStatus, Note, String or numeric
 * results. The three-byte array data is shared state. enable and disable flip its first byte, and
 * stackCash, returnCash and unsetCashPolicy change bits in its second byte. Every omnibus and
 * extended request copies the array, so each later poll repeats the last chosen settings. Firmware
 * loading is a sequence: startDownloadFirmware, then repeated block calls driven by the number
 * each call returns, then finishDownloadFirmware.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;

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

public class EbdsApi implements ValidatorApi {

    private SerialPort port;

    private EbdsConnection conn;

    /**
     * Holds a single entry, 9600 baud with seven data bits, even parity and one stop bit. look
     * probes with it and getAvailableParameters returns it.
     */
    private SerialParams params[];

    /**
     * Copied as bytes 1..3 of every extended request and sent whole as every omnibus payload, so a
     * change here takes effect on the next send.
     */
    private byte data[];

    private static final byte extOn[] = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

    private static final byte extOff[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Static, so every instance shares it; the last constructor, enable or disable call on any
     * instance decides its value.
     */
    private static byte extCurrent[];

    private Logger log;

    public EbdsApi(SerialPort port) {

        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        this.port = port;

        conn = new EbdsConnection(port);

        params = new SerialParams[]{
            new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even)
        };

        data = new byte[3];
        // Starts at zero so that the first enable call passes its guard and actually sends.
        data[0] = 0;

        data[1] = 0x01c;
        data[2] = 0x010;

        extCurrent = extOff;
        
        log = Logger.getLogger("cashin");
        // Keeps cashin messages in this logger's own appenders instead of also passing them up to
        // parent loggers.
        log.setAdditivity(false);

    }

    public void enable() throws IOException {

        // The guard makes repeated enable calls send nothing until disable has cleared data[0].
        if (data[0] == 0) {
            data[0] = (byte) 0xff;
            extCurrent = extOn;
            // Sets data[0] to 0xFF before the send, so the 12-byte request carries the new value:
            // subtype 3, then the three data bytes, then eight 0xFF bytes.
            sendExtendedMessage(3, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        }

    }

    public void disable() throws IOException {
        if (data[0] != 0) {
            data[0] = 0;
            extCurrent = extOff;
            sendExtendedMessage(3, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
    }

    public void unsetCashPolicy() {
        // Only clears local bits and sends nothing; the cleared state reaches the device with the
        // next poll.
        data[1] &= ~0x20;
        data[1] &= ~0x40;
    }

    public void stackCash() throws IOException {
        // Sets 0x20 and clears 0x40, so the two bits are never both set. With the initial 0x1c,
        // data[1] becomes 0x3c, and it stays that way on every later poll until unsetCashPolicy or
        // returnCash.
        data[1] |= 0x20;
        data[1] &= ~0x40;

        sendOmnibusMessage();
    }

    public void returnCash() throws IOException {
        data[1] |= 0x40;
        data[1] &= ~0x20;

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
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x04}, null);
        // parceAns returns null unless the reply is exactly 21 bytes long, so callers of these
        // getters must allow for null.
        return parceAns(ans, 21);
    }

    public String getAccessorSerialNumber() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x05}, null);
        return parceAns(ans, 21);
    }

    public String getAccessorBootPartNumner() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x06}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorApplicationPartNumber() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x07}, null);
        return parceAns(ans, 10);

    }

    public String getAccessorApplicationId() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x0E}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorVariant() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x08}, null);
        return parceAns(ans, 33);
    }

    public String getAccessorVariantPart() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x09}, null);
        return parceAns(ans, 10);
    }

    public String getAccessorVariantId() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x0F}, null);
        return parceAns(ans, 10);
    }

    public Note getNoteDescription(int id) throws IOException {

        // Ids outside 1..0x32 (1 to 50) are rejected before any I/O.
        if (!(id >= 1 && id <= 0x32)) {
            throw new IllegalArgumentException("id must be in 1..255");
        }

        // Sends extended subtype 2 with the id as the only payload byte. createNote returns null
        // for short or unparsable extended data.
        byte[] res = sendExtendedMessage(0x02, new byte[]{(byte) id}).getExtendedData();

        return createNote(res);
    }

    public void reset() throws IOException {
        conn.resync();
    }

    public SerialParams[] getAvailableParameters() {
        return params;
    }

    private EbdsStatus sendOmnibusMessage() throws IOException {
        byte[] res = conn.exchange(0x010, data, null);
        return parceAnswer(res);
    }

    private EbdsStatus sendExtendedMessage(int subType, byte[] extendedData) throws IOException {
        // Request layout is the subtype, then the three data bytes, then the payload. For example,
        // a one-byte payload gives a 5-byte request.
        byte[] request = new byte[4 + extendedData.length];
        request[0] = (byte) subType;

        System.arraycopy(data, 0, request, 1, data.length);

        System.arraycopy(extendedData, 0, request, 4, extendedData.length);

        byte[] res = conn.exchange((byte) 0x070, request, null);
        return parceAnswer(res);
    }

    private EbdsStatus parceAnswer(byte[] res) {
        // When the high nibble of byte 0 is 0x20, the whole reply becomes the status and there is
        // no extended data.
        if ((res[0] & 0x0F0) == 0x020) {
            return new EbdsStatus(res, null);
        } else if ((res[0] & 0x0F0) == 0x50) {
            // When the high nibble is 0x50, the status is a fixed seven-byte array with byte 4 set
            // to 0x02, and reply bytes 1..4 become the extended data.
            return new EbdsStatus(
                new byte[]{0, 0, 0, 0, 0x2, 0, 0},
                new byte[]{res[1], res[2], res[3], res[4]});
        } else {
            //parce errors

            log.info("Data="+ru.torteza.io.util.ByteUtils.bytesToHexSpaced(res));

            // Otherwise byte 0 is kept and reply bytes 2..7 fill status bytes 1..6, while
            // everything from byte 8 on is extended data. For example, a 10-byte reply yields a
            // 2-byte extension. A reply shorter than 8 bytes makes the copy throw.
            byte[] resData = new byte[7];
            resData[0] = res[0];

            System.arraycopy(res, 2, resData, 1, resData.length - 1);

            byte[] resDataExt = new byte[res.length - 8];

            System.arraycopy(res, 8, resDataExt, 0, resDataExt.length);

            return new EbdsStatus(resData, resDataExt);
        }
    }

    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        
        // With preferred false, the method throws at once without touching the port.
        if (preferred) {
            for (SerialParams sp : params) {
                try {
                    port.putParams(sp);

                    port.open();

                    // One attempt and a 500 ms backoff keep the probe short; these settings stay
                    // on the connection afterwards.
                    conn.setAttempts(1);
                    conn.setBackoffMillis(500);
                    getAccessorType();
                } catch (IOException ex) {
                    continue;
                } finally {
                    // The port is closed on success as well as on failure, so the caller has to
                    // open it again after look.
                    port.close();
                }
                // Returns null for the first parameter set on which getAccessorType does not
                // throw. A reply of the wrong length still counts as found, because parceAns
                // returns null instead of throwing.
                return null;
            }
        }

        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());

    }

    public DeviceType getDeviceType() {
        return DeviceType.Ebds;
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public void debugData(byte[] data) {
        // Requires exactly seven bytes. It labels bits 0..6 of bytes 1 and 2 and bits 0..2 of byte
        // 3; all other bits and bytes appear only in the hex dump.
        if (data != null && data.length == 7) {
            log.info(
                    ((data[1] & (1 << 0)) != 0 ? "*idl" : "-idl") + " "
                    + ((data[1] & (1 << 1)) != 0 ? "*acc" : "-acc") + " "
                    + ((data[1] & (1 << 2)) != 0 ? "*esc" : "-esc") + " "
                    + ((data[1] & (1 << 3)) != 0 ? "*stg" : "-stg") + " "
                    + ((data[1] & (1 << 4)) != 0 ? "*std" : "-std") + " "
                    + ((data[1] & (1 << 5)) != 0 ? "*rtg" : "-rtg") + " "
                    + ((data[1] & (1 << 6)) != 0 ? "*rtd" : "-rtd") + "|"
                    + ((data[2] & (1 << 0)) != 0 ? "*che" : "-che") + " "
                    + ((data[2] & (1 << 1)) != 0 ? "*rej" : "-rej") + " "
                    + ((data[2] & (1 << 2)) != 0 ? "*jam" : "-jam") + " "
                    + ((data[2] & (1 << 3)) != 0 ? "*ful" : "-ful") + " "
                    + ((data[2] & (1 << 4)) != 0 ? "*att" : "-att") + " "
                    + ((data[2] & (1 << 5)) != 0 ? "*psd" : "-psd") + " "
                    + ((data[2] & (1 << 6)) != 0 ? "*cal" : "-cal") + "|"
                    + ((data[3] & (1 << 0)) != 0 ? "*pow" : "-pow") + " "
                    + ((data[3] & (1 << 1)) != 0 ? "*inv" : "-inv") + " "
                    + ((data[3] & (1 << 2)) != 0 ? "*fal" : "-fal") + "| hex="
                    + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(data));
        } else {
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        }
    }

    private String parceAns(byte ans[], int len) {

        // The length must match exactly, first byte included. Byte 0 is skipped and only letters
        // and digits are kept, so padding and separators are dropped; for example, a reply of
        // marker, "A", "-", "1" gives "A1".
        if (ans.length == len) {
            String res = "";

            for (int i = 1; i < ans.length; i++) {
                char symbol = (char) ans[i];
                if (Character.isLetterOrDigit(symbol)) {
                    res += symbol;
                }
            }

            return res;
        }

        return null;
    }
    
    @Override
    public void test() throws IOException {
        // test only resyncs the connection and sends no status request.
        reset();
    }

    public Note createNote(byte[] data) {

        // Needs at least 10 bytes and a nonzero byte 2. The layout is: byte 0 index, bytes 1..3
        // currency code, bytes 4..6 base digits, bytes 7..9 signed exponent.
        if (data.length < 10 || data[2] == 0) {
            return null;
        }

        try {

            Note n = new Note();
            n.setIndex(data[0]);

            n.setIsoCode(new String(data, 1, 3));

            n.setBase(Integer.parseInt(new String(data, 4, 3)));

            // "+" is stripped before parsing, while "-" is parsed as a sign: "005" with "+01"
            // gives base 5 and exponent 1, and "-02" gives exponent -2.
            n.setExponent(Integer.parseInt(new String(data, 7, 3).replace("+", "")));

            return n;

        } catch (Exception ex) {
            // Any parse failure, such as non-digit text, is logged with the raw bytes and turned
            // into null.
            log.error("Error on parce note description: "+ByteUtils.toHexString(data), ex);
            return null;
        }
    }

    @Override
    public ValidatorInfo getValidatorInfo() throws IOException {
        return new ValidatorInfo(getAccessorBootPartNumner());
    }

    public int queryDeviceResets() throws IOException {
        byte[] ans = conn.exchange(0x060, new byte[]{0x00, 0x00, 0x02}, null);
        log.info("counts=" + ru.torteza.io.util.ByteUtils.bytesToHexSpaced(ans));
        // Takes the low nibble of reply bytes 1..6, most significant first. For example, bytes
        // 0x30 0x30 0x30 0x31 0x32 0x33 give 0x000123, which is 291. A reply shorter than seven
        // bytes throws.
        return
                ((ans[1] & 0xf) << 20)
                + ((ans[2] & 0xf) << 16)
                + ((ans[3] & 0xf) << 12)
                + ((ans[4] & 0xf) << 8)
                + ((ans[5] & 0xf) << 4)
                + ((ans[6] & 0xf) << 0)
                ;
    }
    
    public int getFirmwareCRC() throws IOException {
      byte reply[] = conn.exchange((byte)0x60, new byte[]{0x00, 0x00, 0x00}, null);
      if(reply == null) throw new IOException("Accept null reply");
      // Joins the low nibbles of bytes 1..4 into a 16-bit value, so bytes 0x31 0x3A 0x30 0x3F give
      // 0x1A0F.
      return ((reply[1] & 0xf) << 12) | ((reply[2] & 0xf) << 8) | ((reply[3] & 0xf) << 4) | ((reply[4] & 0xf) << 0);
    }

    public boolean startDownloadFirmware() throws IOException{
       try{   
         byte rez[] = conn.exchange((byte) 0x010, new byte[]{0x00,0x00,0x00}, null);
           // A reply whose high nibble is 0x50, whether acknowledged or NAKed, returns true
           // without sending the mode-switch request below.
           if (rez!=null && (rez[0] & 0x0F0) == 0x50) {
            return true;    
           }
       } catch(EbdsConnection.NAKException e)
       {
          byte rez[] = e.getReply();
           if (rez!=null && (rez[0] & 0x0F0) == 0x50)  {
                return true;
           } else throw e;
       }
       log.info("Get the device out of normal operation mode and into downloading mode");
       // The result is bit 1 of status byte 4 taken from the 0x50 exchange with payload 00 00 10.
       EbdsStatus status = new EbdsStatus (conn.exchange((byte) 0x50, new byte[]{0x00,0x00,0x10}, 1500), null);
       log.debug("Download mode: "+status.isByte4Bit1());
       return status.isByte4Bit1();
    }
    
    // returns the next block number, or a negative value encoding the block to resend
    public int blockDownloadFirmware(byte[] data, final int blockNumber) throws IOException {
            // Each data byte becomes two nibble bytes after the four block-number nibbles. For
            // example, block 0x012A with data byte 0xB7 gives 0 1 2 A B 7.
            byte blockData[] = new byte[data.length*2 + 4]; // block number and data split into nibbles
            
            blockData[0]      = (byte) ( ((blockNumber>>12) & 0xF) );
            blockData[1]      = (byte) ( ((blockNumber>>8)  & 0xF) );
            blockData[2]      = (byte) ( ((blockNumber>>4)  & 0xF) );
            blockData[3]      = (byte) ( ((blockNumber>>0)  & 0xF) );
            
            for (int i=0; i<data.length; i++) {
                 blockData[4 + 2*i + 0]      = (byte) ( ((data[i]>>4)   & 0xF) );
                 blockData[4 + 2*i + 1]      = (byte) ( ((data[i]>>0)   & 0xF) );
            }
            
            try{
                // Success returns the next block number for the caller's next call.
                conn.exchange((byte) 0x50,blockData, 1500, 1);
                return blockNumber + 1;
            } catch(EbdsConnection.NAKException e)
            {   byte[] reply = e.getReply();
                // The NAK reply nibbles in bytes 1..4 give a block number; one is added and the
                // result is masked to 16 bits. Nibbles 0 0 0 5 give 6, so the method returns -7,
                // and the caller recovers 6 as -ret-1.
                int retryBlockNumber = (((reply[1] & 0xF) << 12) + ((reply[2] & 0xF) << 8)
                                    + ((reply[3] & 0xF) << 4) + (reply[4] & 0xF) + 1) & 0x0FFFF;
                int ret = -retryBlockNumber-1;
                // -65534 comes from reply 0xFFFC and is mapped to -1. Reply 0xFFFF also gives -1,
                // because 0xFFFF+1 wraps to 0.
                return ret != -65534 ? ret : -1;
            }
    }
    
    
     // returns the next block number, or a negative value encoding the block to resend
     public int fastBlockDownloadFirmware(byte[] data, final int blockNumber) throws IOException {
            // Only the low 16 bits of the block number are sent, low byte first. For example,
            // block 0x0102 gives 02 01 followed by the raw data.
            byte blockData[] = new byte[data.length+2]; // little-endian block number followed by raw data
            
            blockData[1]      = (byte) ( ((blockNumber>>8)&0xFF) );
            blockData[0]      = (byte) ( ((blockNumber>>0)&0xFF) );
           
            System.arraycopy(data, 0, blockData, 2, data.length);
            
            try{
                conn.exchange((byte) 0x50,blockData, 900, 1);
                return blockNumber + 1;
            } catch(EbdsConnection.NAKException e)
            {   int retryBlockNumber = 0; byte reply[] = e.getReply();
                // The retry number is read little-endian from reply bytes 1 and 2 and, unlike the
                // nibble variant, is not incremented. Bytes 05 00 give 5, so the method returns
                // -6.
                retryBlockNumber += (reply[2] & 0xFF); retryBlockNumber <<= 8;
                retryBlockNumber += (reply[1] & 0xFF);
                
              // The sequence is toggled only on a NAK, before control returns to the caller for
              // the resend.
              conn.toggleSequence();
              
              int ret = -retryBlockNumber-1;
              return ret != -65534 ? ret : -1;
            }
    } 
    
    public boolean finishDownloadFirmware() throws IOException {
       byte res[] = conn.exchange((byte) 0x010, new byte[]{0x00,0x00,0x00}, 1500);
       // Only a reply whose high nibble is 0x20 counts as finished; a null or other reply gives
       // false.
       return res!=null && (res[0] & 0x0F0) == 0x20;
    }
    
    public SerialParams setMaxBaudRate() //returns SerialParams with maximum allowed bauderates
    {
        // Only computes the parameters; the port itself is not reconfigured here.
        int speednum = 0;
        try{
            try{
                speednum = conn.exchange((byte)0x50, new byte[]{0x04}, null)[1];
            } catch(EbdsConnection.NAKException reply)
            {
               // On a NAK, byte 1 of the NAK reply is sent back as the payload, and byte 1 of the
               // second reply becomes the speed number.
               speednum = conn.exchange((byte)0x50, new byte[]{reply.getReply()[1]}, null)[1];
            }
        }
        catch(IOException ex)
        {
            // Any I/O failure, including a second NAK, yields null rather than an exception.
            return null;
        }
            
            // Speed numbers 1..4 map to these rates with 8N1 framing; for example, 3 gives 38400.
            // Any other number throws ArrayIndexOutOfBoundsException.
            int speeds[] = {9600,19200,38400,115200};
        return new SerialParams(speeds[speednum-1], DataBits.Eight, StopBits.One, Parity.None);
    }
}
