/*
 * Talks to a fake board on a loopback socket. Checks that line states and the open result come
 * from the board's frames, and that a frame with an altered checksum byte is refused.
 */
package ru.torteza.locker2.voung.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.torteza.io2.TcpConnection;

class VoungApiTest {

    /** A board on the loopback: it answers each frame with the body the test gives for its command. */
    private static Thread board(ServerSocket server, byte[] statesBody, byte[] openBody) {
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    // The first byte is skipped and the next gives the body length less one. Byte
                    // 1 of the body is the command: 132 picks the states body, any other value the
                    // open body.
                    in.readUnsignedByte();
                    byte[] body = new byte[in.readUnsignedByte() + 1];
                    in.readFully(body);
                    byte[] answer = (body[1] & 0xFF) == 132 ? statesBody : openBody;
                    out.write(ApiTransport.encode(new Request(answer[0] & 0xFF, answer[1] & 0xFF,
                            java.util.Arrays.copyOfRange(answer, 2, answer.length), 0)));
                }
            } catch (Exception end) {
                // the test closed the link
            }
        });
        // A daemon thread, so a board still blocked on the socket cannot keep the JVM alive; its
        // loop ends when the link closes and a read fails.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void freeLinesAndOpenResultComeFromTheBoardFrames() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // board 1 + base 1 is address 2; lines 0 and 2 free, line 1 taken, the open fails
            board(server, new byte[]{2, (byte) 132, 0, 1, 0}, new byte[]{2, (byte) 130, 1});
            Api api = new Api(new TcpConnection(server.getInetAddress().getHostAddress(), server.getLocalPort()), 25);
            api.open();
            try {
                Set<Integer> free = api.readLineStates(1, 1);
                assertEquals(Set.of(0, 2), free);
                assertFalse(api.openLine(1, 1, 0));
                // A refused open leaves the link open.
                assertTrue(api.isOpen());
            } finally {
                api.close();
            }
        }
    }

    @Test
    void aFrameWithAWrongChecksumIsRefused() {
        byte[] frame = ApiTransport.encode(new Request(3, 130, new byte[]{0}, 3));
        // The body is what follows the first two bytes, as the board thread reads it; flipping the
        // lowest bit of its last byte breaks the checksum.
        byte[] body = java.util.Arrays.copyOfRange(frame, 2, frame.length);
        body[body.length - 1] ^= 1;
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class,
                () -> ApiTransport.decode(new Request(3, 130, new byte[]{1}, 3), 3, body));
    }
}
