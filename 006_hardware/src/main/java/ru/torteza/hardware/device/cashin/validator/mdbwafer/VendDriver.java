package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.io.IOException;

/**
 * Sends vend commands as command 19 with a 250 ms pause before sending and a 750 ms reply timeout,
 * opening the port on first use.
 */
public class VendDriver {

    private final MdbWaferConnection conn;

    /**
     * Tracks only opens and closes done through this driver.
     */
    private boolean isPortOpen = false;

    public VendDriver(MdbWaferConnection conn) {
        this.conn = conn;
    }

    public void ensurePortOpen() throws IOException {
        if (!isPortOpen) {
            conn.open();
            isPortOpen = true;
            System.out.println("Port opened successfully.");
        }
    }

    public void sendVendRequest(int price, int itemNumber) throws IOException {
        ensurePortOpen();

        byte[] request = createVendRequest(price, itemNumber);
        conn.sendData(19, request, 250, 750);
        System.out.println("Sent Vend Request for item " + itemNumber + " with price " + price + " cents.");
    }

    public void sendVendStatus(int status, int itemNumber) throws IOException {
        ensurePortOpen();

        byte[] statusCommand = createVendCommand(status, itemNumber);
        conn.sendData(19, statusCommand, 250, 750);
        System.out.println("Sent Vend Status " + status + " for item number " + itemNumber);
    }

    public void closePort() {
        if (isPortOpen) {
            conn.close();
            isPortOpen = false;
            System.out.println("Port closed successfully.");
        }
    }

    private byte[] createVendRequest(int price, int itemNumber) {
        byte[] command = new byte[6]; // 1 byte control + 2 bytes price + 2 bytes item number + 1 trailing zero byte
        command[0] = 0x00; // Control byte
        // Price is big-endian. For example, 250 gives 0x00 0xFA. Values above 65535 lose their
        // high bits.
        command[1] = (byte) ((price >> 8) & 0xFF); // High byte of price
        command[2] = (byte) (price & 0xFF); // Low byte of price
        command[3] = (byte) ((itemNumber >> 8) & 0xFF); // High byte of item number
        command[4] = (byte) (itemNumber & 0xFF); // Low byte of item number
        command[5] = 0x00;
        return command;
    }

    private byte[] createVendCommand(int status, int itemNumber) {
        byte[] command = new byte[3]; // 1 byte for status + 2 bytes for item number
        // Only the low 8 bits of status are sent.
        command[0] = (byte) status; // Vend Status
        command[1] = (byte) ((itemNumber >> 8) & 0xFF); // High byte of item number
        command[2] = (byte) (itemNumber & 0xFF); // Low byte of item number
        return command;
    }
}
