/*
 * Opens a TCP socket to a fixed host and port on demand and keeps it in one field; open, isOpen,
 * close and getSocket are synchronized so they all see one consistent socket.
 */
package ru.torteza.io2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A link over TCP.
 */
public class TcpConnection implements Connection {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String host;
    private final int port;
    private Socket socket;

    public TcpConnection(String host, int port) {
        if (host == null) throw new IllegalArgumentException("Host is null");
        this.host = host;
        this.port = port;
    }

    public synchronized Socket getSocket() {
        return socket;
    }

    @Override
    public synchronized void open() throws NotOpenException {
        if (isOpen()) return;
        // A new socket is made on each attempt, since a closed Java socket cannot be connected
        // again.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // the connect failure is what is reported
            }
            throw new NotOpenException("Can't connect to " + host + ":" + port, e);
        }
        // Assigned only after connect succeeds, so a failed attempt leaves the field as it was.
        socket = s;
    }

    @Override
    public synchronized boolean isOpen() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public synchronized void close() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // a socket that fails to close is dropped all the same
        }
        // Clearing the field lets a later open connect afresh.
        socket = null;
    }

    @Override
    public String toString() {
        return "TcpConnection{" + host + ":" + port + '}';
    }
}
