/*
 * Sends one command with data to an addressed device and returns the reply payload.
 */
package ru.torteza.hdw.proto.essp;

import java.io.IOException;

public interface TransportLayer {
    public byte[] sendPacket(int cmd, byte[] data, int id) throws IOException;
    public byte[] sendPacket(int cmd, byte[] data, int id, int timeout) throws IOException;
}
