/*
 * Maps each bill-acceptor operation to one command byte sent through CcnetTransport and turns the
 * returned payload into Java values. Plain commands go through sendCommand, which acknowledges the
 * reply. Extended 0x50 requests pass a sub-command byte and skip the acknowledgement. initialize
 * trims the transport to a single attempt with no retry delay.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.hdw.base.SerialConnectionDevice;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.SerialPort;

final class CcnetCommands extends SerialConnectionDevice {
    private final CcnetTransport transport;

    public CcnetCommands(SerialPort port, Logger log) {
        super(port);
        // The logger is checked here, so a null is rejected with NullPointerException before
        // CcnetTransport's own IllegalArgumentException check.
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        transport = new CcnetTransport(port, log);
    }

    @Override
    protected final void onOpen(SerialPort port) throws IOException {
        // Runs when the port opens: no flow control, and both RTS and DTR are held low.
        port.setFlow(Flow.None);
        port.setRTS(false);
        port.setDTR(false);
    }

    @Override
    public final void initialize() {
        // With one attempt, a failed exchange throws at once instead of sleeping and reopening the
        // port.
        transport.setAttempts(1);
        transport.setRetryDelay(0);
    }

    public final void sendReset() throws IOException {
        transport.sendCommand((byte) 0x30);
    }

    public final BillType[] readBillTable() throws IOException {
        byte[] data = transport.sendCommand((byte) 0x41);
        // The table is 24 entries of 5 bytes each: a face digit, three currency characters and a
        // power-of-ten exponent.
        if (data.length != 120) {
            throw new IOException("Data size must have 120 byte length");
        }
        int nominal;
        LinkedList<BillType> table = new LinkedList<>();
        for (int i = 0; i < 24; i++) {
            // Nominal is the first byte times 10 to the power of the fifth byte, so 5 and 2 give
            // 500. Zero-valued entries and the "bar" code are skipped, and each kept entry uses
            // its slot index i as its id.
            nominal = data[i * 5] * (int) Math.pow(10, data[i * 5 + 4]);
            if (nominal > 0) {
                String currency = new StringBuilder()
                        .append((char) data[i * 5 + 1])
                        .append((char) data[i * 5 + 2])
                        .append((char) data[i * 5 + 3]).toString();
                if (!currency.equalsIgnoreCase("bar")) {
                    table.add(new BillType(i, currency, nominal));
                }
            }
        }
        return table.toArray(new BillType[table.size()]);
    }

    public final CcnetStatus getStatus() throws IOException {
        byte[] data = transport.sendCommand((byte) 0x33);
        if (data.length <= 0) {
            throw new IOException("Empty answer");
        }
        // Status is the first byte; sub-status is the second byte, or 0 when the answer has only
        // one byte.
        return new CcnetStatus(ByteUtil.toUnsignedInt(data[0]), data.length >= 2 ? ByteUtil.toUnsignedInt(data[1]) : 0);
    }

    public final void poll() throws IOException {
        // Same 0x33 command as getStatus, but with a 120 ms timeout and the reply discarded.
        transport.exchange((byte) 0x33, null, true, 120);
    }

    public final int enableBills() throws IOException {
        // Six 0xFF bytes set every enable bit, while disableBills sends six zeros. The result is
        // the first answer byte as an unsigned int.
        byte[] data = transport.sendCommandWithData(
                (byte) 0x34,
                new byte[]{
                        (byte) 0xff,
                        (byte) 0xff,
                        (byte) 0xff,
                        (byte) 0xff,
                        (byte) 0xff,
                        (byte) 0xff
                }
        );
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public final int disableBills() throws IOException {
        byte[] data = transport.sendCommandWithData(
                (byte) 0x34,
                new byte[]{
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00
                }
        );
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public final void stack() throws IOException {
        transport.sendCommand((byte) 0x35);
    }

    public final void returnBill() throws IOException {
        transport.sendCommand((byte) 0x36);
    }

    public final CcnetInfo getInfo() throws IOException {
        byte[] data = transport.sendCommand((byte) 0x37);
        StringBuilder sb1 = new StringBuilder(), sb2 = new StringBuilder();
        char c;
        // The last 7 bytes are left out. The first 15 characters form the part number and the rest
        // the serial number, with unprintable bytes turned into spaces and both strings trimmed.
        for (int i = 0; i < data.length - 7; i++) {
            c = (char) data[i];
            if (i < 15) {
                sb1.append(ByteUtil.PrintableBytes.isPrintable(c) ? c : ' ');
            } else {
                sb2.append(ByteUtil.PrintableBytes.isPrintable(c) ? c : ' ');
            }
        }
        String pn = sb1.toString().trim(), model, firmware;
        // The part number splits at its first hyphen, so "AB-12" gives model "AB" and firmware
        // "12"; without a hyphen, both take the whole value.
        if (pn.contains("-")) {
            int pos = pn.indexOf('-');
            model = pn.substring(0, pos);
            firmware = pn.substring(pos + 1);
        } else {
            model = firmware = pn;
        }
        return new CcnetInfo(model, firmware, pn, sb2.toString().trim());
    }

    private byte[] getIdentity() throws IOException {
        return transport.sendCommand((byte) 0x31);
    }

    public final boolean isReady() throws IOException {
        byte[] data;
        // Sent without an acknowledgement and with a 3 s timeout. An empty answer counts as not
        // ready, and a first byte of zero as ready.
        if ((data = transport.exchange((byte) 0x50, null, false, 3000)) == null || data.length == 0) {
            return false;
        }
        return data[0] == 0;
    }

    public final int getEscrowState() throws IOException {
        // Extended request with sub-command 0; readEscrowFlag sends 1 and getBillPosition sends 3,
        // all without acknowledgement.
        byte[] data = transport.sendCommandWithAck((byte) 0x50, new byte[]{0}, false);
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public final byte readEscrowFlag() throws IOException {
        byte[] data = transport.sendCommandWithAck((byte) 0x50, new byte[]{1}, false);
        return data[0];
    }

    public final int sendData(byte[] block) throws IOException {
        byte[] answer = transport.exchange((byte) 0x50, block, false, 3000);
        return ByteUtil.toUnsignedInt(answer[0]);
    }

    public final int getBillPosition() throws IOException {
        byte[] data = transport.sendCommandWithAck((byte) 0x50, new byte[]{(byte) 3}, false);
        return ByteUtil.toUnsignedInt(data[0]);
    }

    public final boolean isBusy() throws IOException {
        try {
            // Busy is judged by probing with the identity command. A normal reply means not busy,
            // while a wrong-command reply leads to reading the escrow flag, where any nonzero flag
            // means busy.
            transport.exchangeWithRetries((byte) 0x31, null, true, null);
            return false;
        } catch (WrongCommandException ex) {
            if (readEscrowFlag() != 0) {
                return true;
            }
            return false;
        }
    }
}
