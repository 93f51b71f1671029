/*
 * Wraps a SerialCommander built over the given port and exposes each device command as a method
 * that returns the raw reply bytes. Selected replies pass through unwrap, which strips a framing
 * of zero bytes interleaved with data bytes and closed by a 1 marker. connect must run before any
 * query, and disconnect closes the port.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Sends one-byte commands through SerialCommander. Replies to 0x09, 0x0a, 0x0b and sub-commands
 * 0x00 and 0x05 are unwrapped.
 */
public final class CommandChannel {

    private final SerialCommander port;

    public CommandChannel(SerialPort port, Logger log) {
        this.port = new SerialCommander(port, log);
    }

    // --- выполнение комманд ---------------------------------------------------
    public final boolean isReady() throws IOException {
        // The 0x0a query counts as ready only when the reply byte is '.'; any other value means
        // not ready.
        int ans = port.queryByte(0x0a);
        if (ans == '.') {
            return true;
        } else {
            return false;
        }
    }

    public final byte[] readStatus() throws IOException {
        return port.queryBytes(new int[]{0x08});
    }

    public final byte[] readCoinCount() throws IOException {
        return unwrap(port.queryBytes(new int[]{0x09}));
    }

    public final byte[] readCoinRouting() throws IOException {
        return unwrap(port.queryBytes(new int[]{0x0a}));
    }

    public final byte[] readPendingEvents() throws IOException {
        return unwrap(port.queryBytes(new int[]{0x0b}));
    }


    public final byte[] sendEnableMask(int[] mask) throws IOException {
        int[] data = new int[5];
        data[0] = 0x0c;
        // Exactly four mask values are copied after the 0x0c opcode, so a shorter array throws and
        // extra entries are ignored.
        System.arraycopy(mask, 0, data, 1, 4);
        return port.queryBytes(data);
    }

    public final byte[] sendDispense(int param) throws IOException {
        return port.queryBytes(0x0d, param);
    }

    private byte[] sendSubCommand(int subCommand) throws IOException {
        return port.queryBytes(0x0f, subCommand);
    }

    /**
     * [0..2] manufacturer code
     * [3..14] serial number
     * [15..26] device model
     * [27..28] software version
     */
    public final byte[] readIdentity() throws IOException {
        return unwrap(sendSubCommand(0x00));
    }

    public final byte[] readExtendedStatus() throws IOException {
        return unwrap(sendSubCommand(0x05));
    }

    public final void connect() throws IOException {
        this.port.open();
    }

    public final void disconnect() {
        this.port.close();
    }

    /**
     * convert [...,0x00, data[0],0x00,data[1],0x00, ... 0x01] => to [data[0],data[1],...]
     */
    private static byte[] unwrap(byte[] data) {
        if (data == null) {
            return null;
        }
        // A reply equal to SerialCommander.HEADER is passed through unchanged, and
        // CurrenzaC2Driver.readActivities treats it as no events.
        if (Arrays.equals(data, SerialCommander.HEADER)) {
            return data;
        }
        int l = data.length;
        // Unwrapping needs an even length above 2, a 1 in the byte before last, and a 0 at every
        // even index before that. Otherwise the reply comes back unchanged. For example, 00 41 00
        // 42 01 xx becomes 41 42, and the last byte is dropped.
        if (l > 2 && l % 2 == 0 && data[l - 2] == 1) {
            for (int i = 0; i < (l - 2); i += 2) {
                if (data[i] != 0) {
                    return data;
                }
            }
            byte[] res = new byte[l / 2 - 1];
            for (int i = 0, k = 1; i < res.length && k < data.length; i++, k += 2) {
                res[i] = data[k];
            }
            return res;
        } else {
            return data;
        }
    }

}
