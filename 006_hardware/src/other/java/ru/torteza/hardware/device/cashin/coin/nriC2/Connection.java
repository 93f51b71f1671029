/*
 * Wraps an NRIConnection with one method per device command, each sending a fixed opcode,
 * optionally followed by argument bytes, and returning the reply. setup, tubeStatus, poll and both
 * expansion requests pass their reply through clear, which collapses the two-bytes-per-value form
 * into one byte per value. The others return the reply unchanged. open and close go straight to
 * the same link.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Для многих функцей, некоторые устройства имеют аналоги с 2мя байтами на каждый тип монеты, а у других 1 байт
 * на все 16 монет
 */
public class Connection {
    private final NRIConnection connection;

    public Connection(SerialPort port, Logger log) {
        connection = new NRIConnection(port, log);
    }

    // COMMANDS
    public boolean init() throws IOException {
        // Sends opcode 0x0A on the mode-command path; the device counts as initialised only when
        // the reply equals 46.
        return connection.sendModeCmd(0x0A) == 46;
    }

    public byte[] reset() throws IOException {
        // Like coinType and dispence, the reply skips clear, so callers get the bytes exactly as
        // received.
        return connection.sendDataCmd(0x08);
    }

    public byte[] setup() throws IOException {
        return clear(connection.sendDataCmd(0x09));
    }

    public byte[] tubeStatus() throws IOException {
        return clear(connection.sendDataCmd(0x0A));
    }

    public byte[] poll() throws IOException {
        return clear(connection.sendDataCmd(0x0B));
    }

    public byte[] coinType(int[] mask) throws IOException {
        // The mask bytes follow opcode 0x0C unchanged; CurenzaApi passes four bytes, either all
        // 0xff or all 0x00.
        int[] send = new int[mask.length + 1];
        send[0] = 0x0C;
        System.arraycopy(mask, 0, send, 1, mask.length);
        return connection.sendDataCmd(send);
    }

    public byte[] dispence(int param) throws IOException {
        return connection.sendDataCmd(0x0D, param);
    }

    private byte[] expansion(int subCommand) throws IOException {
        return connection.sendDataCmd(0x0F, subCommand);
    }

    // SUBCOMMANDS
    public byte[] expansionIdentification() throws IOException {
        return clear(expansion(0));
    }

    public byte[] expansionDiagnistic() throws IOException {
        return clear(expansion(5));
    }

    public void open() throws IOException {
        connection.open();
    }

    public void close(){
        connection.close();
    }

    private byte[] clear(byte[] data) {
        // A null reply stays null and an ACK reply is returned as is.
        if (data == null) return null;
        if (Arrays.equals(data, NRIConnection.ACK))
            return data;
        int length = data.length;
        // Collapses only when the length is even and above 2, the next-to-last byte is 1, and
        // every even-index byte before that final pair is 0; any other reply is returned
        // unchanged.
        if (length > 2 && length % 2 == 0 && data[length - 2] == 1) {
            for (int i = 0; i < length - 2; i += 2) {
                if (data[i] != 0)
                    return data;
            }
        } else return data;

        // Keeps the odd-index bytes and drops the final pair: {0,5,0,7,1,9} has length 6, so
        // cleared gets 6/2-1 = 2 bytes and becomes {5,7}.
        byte[] cleared = new byte[length / 2 - 1];
        int j = 1;
        for (int k = 0; k < cleared.length && j < data.length; k++, j += 2) {
            cleared[k] = data[j];
        }
        return cleared;
    }


}
