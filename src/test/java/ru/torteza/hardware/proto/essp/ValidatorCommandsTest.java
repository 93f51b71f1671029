/*
 * Sends setDispenseMode through ValidatorCommands, EsspLayer and PacketTransport to a port that
 * records the frame and never answers. It then decrypts the recorded frame with the same key and
 * checks the command byte and the mode.
 */
package ru.torteza.hardware.proto.essp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class ValidatorCommandsTest {

    /** Keeps the first frame written to it, unstuffed, and gives no reply. */
    static final class SilentPort extends SerialPort {
        /**
         * Holds only the first write, with the byte stuffing undone.
         */
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        SilentPort() {
            super("silent");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            if (frame.size() == 0) {
                for (int i = 0; i < data.length; i++) {
                    frame.write(data[i]);
                    // Past the STX at index 0, a 0x7F inside the frame is sent twice, so the byte
                    // after it is skipped.
                    if (i > 0 && data[i] == 0x7f) {
                        i++;
                    }
                }
            }
        }

        @Override
        public int readByte() {
            // With no reply the command cannot finish; the test expects this failure to reach it
            // as an IOException.
            throw new IllegalStateException("no reply");
        }
    }

    @Test
    void setDispenseModeSendsTheGivenMode() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Logger logger = Logger.getLogger("essp");
        SilentPort port = new SilentPort();
        byte[] key = new byte[16];
        EsspLayer layer = new EsspLayer(new PacketTransport(port, new Crc16(), logger), key, new Crc16(), logger);
        ValidatorCommands commands = new ValidatorCommands(layer, 0x10, 0, logger);
        assertThrows(IOException.class, () -> commands.setDispenseMode(1));
        // STX, address, length, 0x7E, then one encrypted block: length, sequence, command, data.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The 16 bytes from offset 4, after STX, address, length and 0x7E, make up one AES block.
        byte[] plain = cipher.doFinal(port.frame.toByteArray(), 4, 16);
        // Index 0 holds the length and indexes 1 to 4 the sequence count, so index 5 is the
        // command byte and index 6 its first data byte, the mode passed in.
        assertEquals(71, plain[5]);
        assertEquals(1, plain[6]);
    }
}
