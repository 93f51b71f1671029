/*
 * Feeds KkmDriver a scripted reply stream through a SerialPort that drops its writes and reads
 * from a byte array, and checks that the long status answer yields the tax number.
 */
package ru.torteza.hardware.proto.shtihm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class KkmDriverTest {

    @Test
    void longStatusCarriesTheTaxNumber() throws Exception {
        // answer frame to 0x11: STX, LEN, command, error 0, 46 data bytes, LRC
        byte[] frame = new byte[51];
        frame[0] = 0x02;
        // LEN counts the command, the error and the 46 data bytes: 1 + 1 + 46 = 48. Adding STX,
        // LEN and LRC makes the frame 51 bytes.
        frame[1] = 48;
        frame[2] = 0x11;
        frame[4 + 40] = 0x39; // tax number 0x3039 = 12345 at bytes 40..45, little-endian
        frame[4 + 41] = 0x30;
        // The LRC is the XOR of every byte from LEN to the last data byte, with STX left out.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        byte[] replies = new byte[frame.length + 2];
        replies[0] = 0x15; // NAK to ENQ: ready
        replies[1] = 0x06; // ACK to the command
        System.arraycopy(frame, 0, replies, 2, frame.length);
        ByteArrayInputStream in = new ByteArrayInputStream(replies);
        SerialPort port = new SerialPort("test") {
            @Override
            public void write(byte... data) {
            }

            @Override
            public void write(byte data) {
            }

            @Override
            public void flush(Flush flush) {
            }

            @Override
            public byte[] read(int count) throws IOException {
                // readNBytes returns fewer bytes at the end of the stream, and copyOf pads them
                // with zeros up to the count asked for.
                return Arrays.copyOf(in.readNBytes(count), count);
            }
        };
        assertEquals(12345, new KkmDriver(port).getFirmwareInfo().getData().getTaxNumber());
    }
}
