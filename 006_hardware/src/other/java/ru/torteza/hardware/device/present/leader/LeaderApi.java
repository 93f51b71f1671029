/*
 * Controls a device over TCP with one-line text commands. Each public call opens a new socket to
 * the configured host and port, writes one command terminated by a newline, and closes the socket
 * in a finally block. The status and dispense commands then read a numeric reply line through the
 * private getStatus(Socket).
 */
package ru.torteza.hardware.device.present.leader;

import java.io.IOException;
import java.net.Socket;

public class LeaderApi {
    /**
     * These are the numeric reply values the device can send back; givePresent compares only
     * against STATUS_OK.
     */
    public static final int STATUS_OK = 207;
    public static final int STATUS_BUSY = 143;
    public static final int STATUS_JAMM = 174;
    public static final int STATUS_STALL = 239;
    public static final int STATUS_ERROR = 159;
    public static final int STATUS_EMPTY = 223;
    public static final int STATUS_EMPTY2 = 191;
    public static final int STATUS_CONN= 255;
    private final String host;
    private final int port;

    public LeaderApi(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Sends the command and closes the socket without reading any reply.
     */
    public void reset() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=reset\n".getBytes());
        }
        finally {
            // A failure while closing is swallowed so that it cannot replace the returned value or
            // an exception already thrown.
            if (socket != null) try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public int getStatus() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=status\n".getBytes());
            return getStatus(socket);
        }
        finally {
            if (socket != null) try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns true only when the reply number equals STATUS_OK. Any other number gives false, and
     * a malformed reply throws IOException.
     */
    public boolean givePresent() throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.getOutputStream().write("type=extradition number=1\n".getBytes());
            int status = getStatus(socket);
            return status == STATUS_OK;
        }
        finally {
            if (socket != null) try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads until a newline arrives, then parses the line as a non-negative integer.
     */
    private int getStatus(Socket socket) throws IOException {
        String result = "";
        // Reads in chunks of up to 10 bytes, so a reply may arrive over several reads.
        byte[] res = new byte[10];
        int cnt;
        while (!result.contains("\n")) {
            cnt = socket.getInputStream().read(res);
            // the device closed the connection before a full answer line arrived
            if (cnt < 0) {
                throw new IOException("Connection closed, partial answer: " + result);
            }
            // Bytes are decoded with the platform default charset.
            result += new String(res, 0, cnt);
        }
        // Trim strips the trailing newline. Any extra content read past the first line stays in
        // the string and makes the digit check fail.
        result = result.trim();
        if (result.matches("^\\d+$")) {
            return Integer.parseInt(result);
        }
        throw new IOException("Wrong answer format: " + result);
    }
}
