/*
 * Runs a request/reply protocol over a serial port. Each public operation builds a Command, and
 * transact writes it, reads one reply, checks that the reply begins with the command's echo prefix
 * and returns the rest. Parameter replies are then decoded by parseParams into DeviceParams. The
 * port must be opened before any transaction.
 */
package ru.obvarel.hardware.watchdog.opendev;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.StopByteTailReader;
import ru.torteza.io.serial.SerialPort;

public class DeviceProtocol {

    private final SerialPort port;
    private final Logger log;

    public DeviceProtocol(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public void sendUpdate() throws IOException {
        transact(new Command("~U", "~A"));
    }

    public String readFirmware() throws IOException {
        return transact(new Command("~I", "~I"));
    }

    public DeviceParams readParams() throws IOException {
        return parseParams(transact(new Command("~F", "~F")));
    }

    public DeviceParams writeParams(DeviceParams params) throws IOException {
        // The write is confirmed by the same "~F" echo that readParams expects, so the returned
        // DeviceParams are what the device reports after the write.
        return parseParams(transact(new Command("~W" + params.encode(), "~F")));
    }

    private String transact(Command command) throws IOException {
        log.debug(">> {}", ByteUtil.toHexString(command.getBytes()));
        port.write(command.getBytes());
        byte[] data = port.read(new StopByteTailReader((byte) '~', (byte) 0x0A, 0));
        log.debug("<< {}", ByteUtil.toHexString(data));
        // trim() drops the trailing line feed and any other edge whitespace, so the startsWith
        // echo check and the fixed offsets in parseParams line up.
        String s = new String(data).trim();
        log.debug("<! {}", s);
        if (!s.startsWith(command.getExpectedEcho())) {
            throw new IOException("Wrong echo: " + s);
        }
        String response = s.substring(command.getExpectedEcho().length());
        log.debug("<$ {}", response);
        return response;
    }

    /**
     * Each of the first nine characters is one hex digit, and characters 9-10 form a two-digit hex
     * value. For example, "C12345672A0" gives 12, 1, 2, 3, 4, 5, 6, 7, 2 and 0xA0 = 160. Extra
     * characters are ignored. Fewer than 11 characters throw StringIndexOutOfBoundsException, and
     * non-hex text throws NumberFormatException.
     */
    private DeviceParams parseParams(String text) {
        return new DeviceParams(
                Integer.parseInt(text.substring(0, 1), 16),
                Integer.parseInt(text.substring(1, 2), 16),
                Integer.parseInt(text.substring(2, 3), 16),
                Integer.parseInt(text.substring(3, 4), 16),
                Integer.parseInt(text.substring(4, 5), 16),
                Integer.parseInt(text.substring(5, 6), 16),
                Integer.parseInt(text.substring(6, 7), 16),
                Integer.parseInt(text.substring(7, 8), 16),
                Integer.parseInt(text.substring(8, 9), 16),
                Integer.parseInt(text.substring(9, 11), 16));
    }
}
