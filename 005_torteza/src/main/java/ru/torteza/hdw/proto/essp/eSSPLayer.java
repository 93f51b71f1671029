/*
 * Wraps each command in an encrypted packet and sends it through the SSP layer as command 126. The
 * plaintext holds a length byte, a 32-bit little-endian sequence counter, the command and its
 * data, padded to 16-byte AES blocks and ending in a CRC. It is encrypted with AES/ECB using the
 * byte-reversed key. A reply that starts with 126 is decrypted, then its length, CRC and echoed
 * sequence are checked before the payload is returned. The seq counter and the single Cipher are
 * shared mutable state, so calls must not interleave.
 */
package ru.torteza.hdw.proto.essp;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

/**
 * e-SSP protocol.
 * 
 * e-SSP is a protocol slave module can communicate with 
 * pc over encrypted connection
 */
class eSSPLayer implements TransportLayer {
    private final SSPLayer  transportLayer;
    private final Crc16     crc16;
    private final Logger    log;
    private final SecretKeySpec       key;
    private final Cipher    cipher;
    /**
     * Starts at -1 so that the first packet carries sequence 0.
     */
    private long seq = -1;
    
    /**
     * Create eSSP layer with specific keys on previous layer.
     * Keys will convoyed in reverse order
     * @param transportLayer
     * @param key
     * @param crc16
     * @param log
     * @throws eSSPException 
     */
    public eSSPLayer(SSPLayer transportLayer, byte[] key, Crc16 crc16, Logger log) throws eSSPException{
        if(transportLayer == null)
            throw new NullPointerException("eSSPTransportLayer");
        if(key == null)
            throw new NullPointerException("key");
        if(crc16 == null)
            throw new NullPointerException("Crc16");
        if(key.length != 16)
            throw new IllegalArgumentException("Key size must be 16 byte lenght");
        if(log == null)
            throw new NullPointerException("Logger");
        
        this.transportLayer = transportLayer;
        // The key is stored in reverse byte order: key[15] becomes the first AES key byte.
        byte[] reversedKey = new byte[16];
        for(int i = 0; i < 16; i++){
            reversedKey[i] = key[15 - i];
        }
        this.key = new SecretKeySpec(reversedKey, "AES");
        this.crc16  = crc16;
        this.log    = log;
        
        try{
            // Requires the "BC" provider to be registered; any lookup failure is rethrown as
            // eSSPException.
            this.cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
        }catch (Exception ex) {
            throw new eSSPException(ex);
        }
    }        
    
    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId) throws WrongSequenceException, IOException{
        // Uses a default timeout of 1000, passed through to the SSP layer.
        return sendPacket(cmd, data, slaveId, 1000);
    }
    
    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId, int timeout) throws WrongSequenceException, IOException{
        // Incremented before sending, so a failed exchange still consumes a number; it wraps to 0
        // after 4294967199.
        seq = (seq + 1) % 4294967200L;
        if(log.isDebugEnabled())
            log.debug("host seq=" + seq);
        byte[] pkg = createEncryptionPacket(cmd, data, seq);
        if(log.isDebugEnabled())
            log.debug(">p=" + ByteUtils.bytesToHexSpaced(pkg));
        byte[] cryptoRequest = encrypt(pkg);
        if(log.isDebugEnabled())
            log.debug(">c=" + ByteUtils.bytesToHexSpaced(cryptoRequest));
        byte[] cryptoResponce = transportLayer.sendPacket(126, cryptoRequest, slaveId, timeout);
        if(log.isDebugEnabled())
            log.debug("<c=" + ByteUtils.bytesToHexSpaced(cryptoResponce));
        
        // A reply that does not start with 126 is returned as-is, without being decrypted or
        // checked.
        if((cryptoResponce[0] & 0xFF) == 126){
            byte[] out = decrypt(cryptoResponce);
            if(log.isDebugEnabled())
                log.debug("<p=" + ByteUtils.bytesToHexSpaced(out));

            if(out == null || out.length < 7){
                throw new IOException("Crypto package is too short: " + (out == null ? "null" : ByteUtils.bytesToHexSpaced(out)));
            }

            if(!crc16.checkCrc16(out, 0)){
                throw new IOException("Crc of crypto package s't correct: " + ByteUtils.bytesToHexSpaced(out));
            }
            
            // Bytes 1 to 4 hold the device's sequence; masking compares it as unsigned against
            // seq.
            int hdwSeq = ByteUtils.readInt32LE(out, 1);
            if(log.isDebugEnabled())
                log.debug("hardware seq=" + hdwSeq);
            if((hdwSeq & 0xFFFFFFFFL) != seq){
                throw new IOException("Sequence of crypto package isn't correct: " + (hdwSeq & 0xFFFFFFFFL) + " expected " + seq);
            }
            
            // out[0] counts the command byte plus the data; the payload starts after the 4
            // sequence bytes.
            int resultLen = out[0] & 0xFF;
            if(resultLen > out.length - 5){
                throw new IOException("Wrong length of crypto package: " + ByteUtils.bytesToHexSpaced(out));
            }
            byte[] result = new byte[resultLen];
            System.arraycopy(out, 5, result, 0, result.length);
            return result;
        }
        return cryptoResponce;
    }    
    
    private byte[] encrypt(byte[] data) throws IOException{
        try{
            // Reinitialising on each call resets the shared cipher. update alone suffices because
            // NoPadding input is always whole 16-byte blocks.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.update(data);
        }catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
    }

    private byte[] decrypt(byte[] data) throws IOException{
        try{
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Skips the leading 126 byte and decrypts the rest.
            return cipher.update(data, 1, data.length - 1);
        }catch (InvalidKeyException ex) {
            throw new IOException(ex);
        }
    }

    private byte[] createEncryptionPacket(int cmd, byte[] data, long sequence) {
        int len = (data == null ? 0 : data.length) + 8;
        // Pads up to a multiple of 16; e.g. 3 data bytes give len 11 and a 16-byte buffer, with
        // data at 6..8, zero padding, and the CRC in bytes 14 and 15.
        byte[]  raw = new byte[len + (len % 16 == 0 ? 0 : (16 - len % 16))];
        
        // len - 7 equals the data length plus one for the command byte, matching what the reply's
        // out[0] is read as.
        raw[0] = (byte) (len - 7);
        raw[1] = (byte) (sequence       & 0xFF);
        raw[2] = (byte) ((sequence >> 8 )  & 0xFF);
        raw[3] = (byte) ((sequence >> 16)  & 0xFF);
        raw[4] = (byte) ((sequence >> 24)  & 0xFF);
        raw[5] = (byte) cmd;
        
        if (data != null)
            System.arraycopy(data, 0, raw, 6, data.length);
        
        int crc = crc16.makeCrc16(raw, 0);
        // The CRC goes in the last two bytes, low byte first, after any zero padding.
        raw[raw.length - 2] = (byte) (crc & 0xFF);
        raw[raw.length - 1] = (byte) ((crc >> 8) & 0xFF);
        
        return raw;        
    }
}
