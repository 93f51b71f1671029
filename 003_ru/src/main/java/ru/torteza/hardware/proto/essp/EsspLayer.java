/*
 * Wraps each command in an encrypted packet and unwraps the device's reply. sendCommandWithTimeout
 * advances the sequence counter, and buildPacket lays out the length, sequence, command, data and
 * CRC, padded to 16-byte blocks. encrypt runs that through the AES cipher, and the ciphertext goes
 * to the PacketTransport. A reply starting with 0x7E is decrypted, CRC-checked, matched against
 * the sent sequence and cut down to its payload, while any other reply comes back unchanged. The
 * cipher and the counter are shared by every call on an instance.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

/**
 * Encrypted eSSP layer
 */
public final class EsspLayer implements Layer {
    private PacketTransport transport;
    private SecretKeySpec key;
    private Crc16 crc16;
    private Cipher cipher;
    
    private Logger logger;
    
    /**
     * Starts at -1 so that the first command carries sequence 0.
     */
    private long sequence = -1;
    
    public EsspLayer(PacketTransport transportLayer, byte[] keyData, Crc16 crc16, Logger logger) throws eSSPException {
        if(transportLayer == null) throw new NullPointerException("eSSPTransportLayer");
        if(crc16 == null) throw new NullPointerException("Crc16");
        if(logger == null) throw new NullPointerException("Logger");
        transport = transportLayer;
        //переворачиваем
        byte[] realKey = new byte[16];
        // Reverses the first 16 bytes of keyData, so its byte 15 becomes key byte 0; fewer than 16
        // bytes throws ArrayIndexOutOfBoundsException, and any extra bytes are ignored.
        for(int i = 0; i < 16; i++) {
            realKey[i] = keyData[15 - i];
        }
        this.key = new SecretKeySpec(realKey, "AES");
        this.crc16 = crc16;
        this.logger = logger;
        try {
            // Any failure to get the provider named BC or the transformation is wrapped in
            // eSSPException; NoPadding needs every input to be whole 16-byte blocks.
            cipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
        } catch(Exception e) {
            throw new eSSPException(e);
        }
        
    }
    
    /**
     * Отправить команду с выбранным данными
     * @param command [id]command
     * @param data array
     * @return array hardware response
     * @throws IOException 
     */
    @Override
    public byte[] sendCommand(int command, byte[] data, int hintDeviceAddress) throws IOException {
        // Passes 1000 on unchanged as the transport timeout.
        return sendCommandWithTimeout(command, data, hintDeviceAddress, 1000);
    }

    @Override
    public byte[] sendCommandWithTimeout(int command, byte[] data, int hintDeviceAddress, int timeout) throws IOException {
        // Wraps to 0 instead of reaching 0xFFFFFFA0: -1 becomes 0 on the first call, and
        // 0xFFFFFF9F is followed by 0.
        sequence = (sequence + 1) % 0xFFFFFFA0L;
        logger.debug("host seq=" + sequence);
        long hostSequence = sequence;

        byte[] packet = buildPacket(command, data, hostSequence);
        
        logger.debug(">p=" + ByteUtils.bytesToHexSpaced(packet));
        byte[] cryptoRequest = encrypt(packet);

        logger.debug(">c=" + ByteUtils.bytesToHexSpaced(cryptoRequest));
        byte[] cryptoResponce = transport.sendCommandWithTimeout(0x7E, cryptoRequest, hintDeviceAddress, timeout);

        logger.debug("<c=" + ByteUtils.bytesToHexSpaced(cryptoResponce));
        if((cryptoResponce[0] & 0xFF) == 0x7E) {
            byte[] plainResponce = decrypt(cryptoResponce);
            
            logger.debug("<p=" + ByteUtils.bytesToHexSpaced(plainResponce));

            if(crc16.check(plainResponce, 0)) {

                int hardwareSequence = ByteUtils.readInt32LE(plainResponce, 1);
                logger.debug("hardware seq=" + hardwareSequence);
                // Masking the int read from bytes 1 to 4 compares it as an unsigned 32-bit value
                // against hostSequence.
                if((hardwareSequence & 0xFFFFFFFFL) != hostSequence) throw new IOException("Sequence of crypto package isn't correct: " + (hardwareSequence & 0xFFFFFFFFL) + " expected " + hostSequence);
                // Byte 0 gives the payload length, and the payload starts at byte 5, right after
                // the sequence; a length of 0 yields an empty array.
                byte[] payload = new byte[plainResponce[0] & 0xFF];
                System.arraycopy(plainResponce, 5, payload, 0, payload.length);
                return payload;
            } else throw new IOException("Crc of crypto package s't correct: " + ByteUtils.bytesToHexSpaced(plainResponce));
        }
        return cryptoResponce;
    }


    /**
     * Зашифровать пакет из открытых данных
     * @param unencrypted пакет в открытом виде
     * @return зашифрованные данные
     */
    private byte[] encrypt(byte[] unencrypted) throws IOException {
        try {
            // Re-initialised on every call because the same Cipher object also decrypts.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.update(unencrypted);
        } catch(InvalidKeyException e) {
            throw new IOException(e);
        }
    }
    /**
     * Дешифровать принятые данные
     * @param encrypted зашифрованные данные
     * @return дешифрованные данные
     */
    private byte[] decrypt(byte[] encrypted) throws IOException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Skips the leading 0x7E marker; with NoPadding, update returns only complete 16-byte
            // blocks of the remaining bytes.
            return cipher.update(encrypted, 1, encrypted.length - 1);
        } catch(InvalidKeyException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Builds the plain packet: length, sequence, command, data and CRC16.
     */
    private byte[] buildPacket(int command, byte[] data, long sequence) {
        // 8 covers the length byte, four sequence bytes, the command byte and two CRC bytes; for
        // example, 3 data bytes give 11, padded to 16, while 17 would pad to 32.
        int packetSize = 8 + (data == null ? 0 : data.length);
        // padded to a multiple of the 16-byte AES block
        int requestSize = packetSize + (packetSize % 16 == 0 ? 0 : 16 - ((packetSize) % 16));
        byte[] request = new byte[requestSize];
        
        // Counts the command plus the data, so 3 data bytes give 4.
        request[0] = (byte) (packetSize - 7);
        //(1-4) sequence
        request[1] = (byte) (sequence & 0xFF); //младший
        request[2] = (byte) ((sequence >> 8) & 0xFF);
        request[3] = (byte) ((sequence >> 16) & 0xFF);
        request[4] = (byte) ((sequence >> 24) & 0xFF);

        request[5] = (byte) command;
        if(data != null) {
            System.arraycopy(data, 0, request, 6, data.length);
        }
        // The CRC goes low byte first into the last two bytes of the padded block, after any zero
        // padding.
        int crc = crc16.calculate(request, 0);
        request[request.length - 2] = (byte) crc;
        request[request.length - 1] = (byte) (crc >> 8);
        return request;
    }
    
}
