/*
 * Checks that SerialModem sends SMS text only after the modem's prompt, which ends in "> " with no
 * line end, and that it returns the reply lines. SmsPort keeps every written byte and queues a
 * scripted answer: an echo plus the prompt after the first carriage return, then the +CMGS result
 * and OK after Ctrl-Z. read hands back one queued byte per call.
 */
package ru.torteza.hardware.device.modem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class SerialModemTest {

    /** A modem that shows the "> " prompt for the text and answers once the text ends with Ctrl-Z. */
    static final class SmsPort extends SerialPort {
        /**
         * Bytes waiting to be read, in order; answer appends to the tail and read takes from the
         * head.
         */
        private final Queue<Byte> line = new ArrayDeque<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        SmsPort() {
            super("sms");
        }

        private void answer(String text) {
            for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
                line.add(b);
            }
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            written.write(data, 0, data.length);
            for (byte b : data) {
                // The prompt is queued only for a CR in the very first write and only while
                // nothing is pending, so later CRs, such as the one after the text, queue nothing.
                if (b == '\r' && line.isEmpty() && written.size() == data.length) {
                    answer("at+cmgs=\"+79000000000\"\r\r\n> ");
                } else if (b == 0x1a) {
                    answer("\r\n+CMGS: 5\r\n\r\nOK\r\n");
                }
            }
        }

        @Override
        public void write(byte data) {
            // Single-byte writes go through the array form so they are recorded and answered the
            // same way.
            write(new byte[] {data});
        }

        @Override
        public byte[] read(int needs) throws IOException {
            // An empty queue throws IOException, so a reader asking for more than was scripted
            // gets a timeout.
            if (line.isEmpty()) {
                throw new IOException("timeout");
            }
            return new byte[] {line.poll()};
        }
    }

    @Test
    void textIsSentAfterThePromptThatHasNoLineEnd() throws Exception {
        SmsPort port = new SmsPort();
        List<String> res = new SerialModem(port).sendSmsText("AT+CMGS=\"+79000000000\"", "Hello", 1000);

        // The text must reach the port followed by CR and Ctrl-Z.
        assertTrue(new String(port.written.toByteArray(), StandardCharsets.US_ASCII).contains("Hello\r\u001a"));
        // The last returned line must be the final OK, not the +CMGS line before it.
        assertEquals("OK", res.get(res.size() - 1));
    }
}
