/*
 * A fake register thread sits on one side of a pseudo-terminal and records every STX frame it
 * reads. It answers ENQ with NAK, or, once it holds an answer, with ACK and that answer. It holds
 * back its first answer without sending ACK, so PayOnlineProtocol.send must fetch that answer with
 * a later ENQ instead of sending the frame again. The test checks the result code and that exactly
 * one frame arrived.
 */
package ru.torteza.hardware.proto.payonline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;

/**
 * The register (a pseudo-terminal) takes the frame but its ACK byte is lost; it then holds the
 * answer, so the next ENQ is answered ACK and the answer follows. The command must run once.
 */
public class PayOnlineProtocolTest {

    static final class Register extends Thread {
        final Pty pty;
        /**
         * The register thread writes this list and the test thread reads it, hence the
         * copy-on-write list.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        /**
         * Set and cleared only on the register thread; null means no answer is waiting.
         */
        byte[] pending;

        Register(Pty pty) {
            super("fake-payonline");
            this.pty = pty;
            // As a daemon the thread cannot keep the JVM alive if the join in the test gives up.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Waits up to 200 ms for one byte; a timeout throws IOException and the loop
                    // checks for interruption again.
                    int b = pty.read(1, 200)[0];
                    if (b == 0x05) {
                        if (pending == null) {
                            pty.write((byte) 0x15);
                        } else {
                            pty.write((byte) 0x06);
                            pty.write(pending);
                            pending = null;
                        }
                    } else if (b == 0x02) {
                        int len = pty.read(1, 500)[0] & 0xff;
                        // The frame is STX, LEN, LEN data bytes and one check byte, and the
                        // remaining len + 1 bytes are read in a single call.
                        byte[] f = new byte[len + 3];
                        f[0] = 0x02;
                        f[1] = (byte) len;
                        System.arraycopy(pty.read(len + 1, 500), 0, f, 2, len + 1);
                        frames.add(f);
                        // answer: command, no error; the ACK for the frame is lost
                        byte[] a = {0x02, 0x02, f[2], 0, 0};
                        // XOR of LEN, command and error: for command 0x11 that is 0x02 ^ 0x11 ^
                        // 0x00 = 0x13.
                        a[4] = (byte) (a[1] ^ a[2] ^ a[3]);
                        // Only the first frame's answer is held back; a resent frame would be
                        // answered at once and counted, which makes the count 2.
                        if (frames.size() == 1) {
                            pending = a;
                        } else {
                            pty.write((byte) 0x06);
                            pty.write(a);
                        }
                    }
                } catch (IOException timeout) {
                    // nothing sent: wait on
                }
            }
        }
    }

    @Test
    @Timeout(20)
    void aCommandWhoseAckIsLostRunsOnce() throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            Register register = new Register(pty);
            register.start();
            SerialPort port = new SerialPort(pty.name());
            PayOnlineProtocol protocol = new PayOnlineProtocol(port);
            protocol.setSleepTimeout(100);
            port.open();
            try {
                // Command 0x11 must come back with code 0, the error byte the register sends.
                assertEquals(0, protocol.send(0x11, new byte[] {30, 0, 0, 0}, null).getCode());
                // A single frame means the command ran once even though its ACK never came.
                assertEquals(1, register.frames.size(), "frames the register got");
            } finally {
                port.close();
                register.interrupt();
                register.join(2000);
            }
        }
    }
}
