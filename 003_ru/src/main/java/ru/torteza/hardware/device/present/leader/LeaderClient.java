/*
 * Speaks a line-based text protocol to the dispenser over TCP. Each public call opens a fresh
 * socket, writes one command line, reads one numeric answer line and closes the socket, so no
 * connection state is kept between calls.
 */
package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.net.Socket;

public final class LeaderClient {

    /**
     * extradite compares each answer against OK_CODE.
     */
    private static int OK_CODE = 207;
    private static int CODE_143 = 143;
    private static int CODE_174 = 174;
    private static int CODE_239 = 239;
    private static int CODE_159 = 159;
    private static int CODE_223 = 223;
    private static int CODE_191 = 191;
    private static int CODE_255 = 255;

    private final String host;
    private final int port;

    public LeaderClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Sends the reset command without waiting for an answer; the socket is closed in finally even
     * if the write fails, and a failure while closing is ignored.
     */
    private void sendReset() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=reset\n".getBytes());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the device's state number as parsed by readResponse; connect, write and read
     * failures all surface as IOException.
     */
    public final int getStatus() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=status\n".getBytes());
            return readResponse(socket);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Asks for exactly one present per call and reports true only when the answer equals 207.
     */
    public final boolean extradite() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=extradition number=1\n".getBytes());
            int status = readResponse(socket);
            return status == OK_CODE;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // reads one newline-terminated numeric answer
    private static int readResponse(Socket socket) throws IOException {
        // Reads chunks of up to ten bytes, decoded with the platform default charset, and appends
        // them until a newline appears; a stream that closes first throws. After trimming, only
        // digits are accepted, so 207 followed by a newline gives 207, and a text answer throws.
        String result = "";
        while (!result.contains("\n")) {
            byte[] res = new byte[10];
            int cnt = socket.getInputStream().read(res);
            if (cnt < 0) {
                throw new IOException("Connection closed before end of answer: " + result);
            }
            result += new String(res, 0, cnt);
        }
        result = result.trim();
        if (result.matches("^\\d+$")) {
            return Integer.parseInt(result);
        }
        throw new IOException("Wrong answer format: " + result);
    }
}
