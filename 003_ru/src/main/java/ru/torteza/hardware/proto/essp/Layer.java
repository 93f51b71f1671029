package ru.torteza.hardware.proto.essp;

import java.io.IOException;

public interface Layer {

    /**
     *
     * Send a command to the device.
     * @param command
     * @return response from the device
     * @throws IOException
     */
    byte[] sendCommand(int command, byte[] data, int hintDeviceAddress) throws IOException;
    
    byte[] sendCommandWithTimeout(int command, byte[] data, int hintDeviceAddress, int timeout) throws IOException;
    
}
