/*
 * Holds one device command: the text to send, encoded once as UTF-8 bytes, and the echo prefix
 * that the device's reply must begin with.
 */
package ru.obvarel.hardware.watchdog.opendev;

import java.nio.charset.StandardCharsets;

class Command {
    private final byte[] bytes;
    private final String expectedEcho;

    public Command(String s, String expectedEcho) {
        bytes = s.getBytes(StandardCharsets.UTF_8);
        this.expectedEcho = expectedEcho;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getExpectedEcho() {
        return expectedEcho;
    }
}
