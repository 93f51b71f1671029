/*
 * Validator plays the device on one end of a pseudo-terminal. It reads a frame, checks its CRC,
 * answers the command and steps its status byte the way a bill moves between polls. The test
 * enables a cash session on a CashDeviceManager first, then starts the validator thread and the
 * driver thread. It waits on the listener's queue for a non-empty sum, then checks that the stack
 * command was sent and that the bill box counted one 100 note. Both threads are interrupted and
 * joined, and the boxes are closed even when an assertion fails.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.control.CashDeviceManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashAcceptorFactory;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;

/**
 * A bill inserted into a CCNET validator is stacked and reaches the cash manager. The validator
 * is a pseudo-terminal answering the driver's CCNET frames (STX, address 3, length, command, data,
 * CRC-16 0x8408 low byte first); the driver comes from CashAcceptorFactory as the kiosk makes it.
 */
class CcnetPtyTest {

    /**
     * 0x00 is ACK in both directions: the data of the validator's answer, and the command byte of
     * the controller's acknowledgement.
     */
    private static final int ACK = 0x00;

    /** The validator: a status machine over the CCNET poll, one 100-rouble note at the entrance. */
    static final class Validator extends Thread {
        final Pty pty;
        /**
         * The validator thread appends and the test thread reads, so the list must allow reads
         * during writes.
         */
        final List<Integer> commands = new CopyOnWriteArrayList<>();
        /**
         * Set by the test thread and read by the validator thread, so it is volatile.
         */
        volatile boolean noteWaiting;
        /**
         * status is the state byte answered on each poll; sub is the bill type sent after it only
         * in escrow and stacked.
         */
        int status = 0x10; // power up
        int sub;

        Validator(Pty pty) {
            super("fake-ccnet");
            this.pty = pty;
            // A daemon thread cannot keep the JVM alive if it is stuck in a read.
            setDaemon(true);
        }

        /**
         * CRC-16 with the reflected polynomial 0x8408 and start value 0 over the first len bytes,
         * shifting one bit at a time.
         */
        static int crc(byte[] frame, int len) {
            int crc = 0;
            for (int i = 0; i < len; i++) {
                crc ^= frame[i] & 0xff;
                for (int j = 0; j < 8; j++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                }
            }
            return crc;
        }

        void answer(int... data) throws IOException {
            // The frame holds STX, address, length, the data and two CRC bytes, so answer(ACK)
            // makes a 6-byte frame whose length byte is 6.
            byte[] f = new byte[data.length + 5];
            f[0] = 0x02;
            f[1] = 0x03;
            f[2] = (byte) f.length;
            for (int i = 0; i < data.length; i++) {
                f[3 + i] = (byte) data[i];
            }
            // The CRC covers everything except its own two bytes, and is written low byte first.
            int crc = crc(f, f.length - 2);
            f[f.length - 2] = (byte) crc;
            f[f.length - 1] = (byte) (crc >> 8);
            pty.write(f);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Bytes before an STX are skipped. A 200 ms timeout throws IOException, which
                    // is caught below, so the loop rechecks the interrupt about five times a
                    // second.
                    if (pty.read(1, 200)[0] != 0x02) {
                        continue;
                    }
                    // head holds the address and the length byte.
                    byte[] head = pty.read(2, 1000);
                    // The length counts the whole frame and three bytes are already read. A 6-byte
                    // poll frame leaves 3: the command and the CRC.
                    byte[] rest = pty.read((head[1] & 0xff) - 3, 1000);
                    byte[] frame = new byte[rest.length + 3];
                    frame[0] = 0x02;
                    System.arraycopy(head, 0, frame, 1, 2);
                    System.arraycopy(rest, 0, frame, 3, rest.length);
                    int crc = crc(frame, frame.length - 2);
                    // A frame with a bad CRC is answered with NAK and not handled.
                    if ((frame[frame.length - 2] & 0xff) != (crc & 0xff) || (frame[frame.length - 1] & 0xff) != crc >> 8) {
                        answer(0xFF); // NAK
                        continue;
                    }
                    // Byte 3 is the command, the first byte after STX, address and length.
                    handle(frame[3] & 0xff, frame);
                } catch (IOException timeout) {
                    // nothing sent: wait on
                }
            }
        }

        private void handle(int cmd, byte[] frame) throws IOException {
            if (cmd == ACK || cmd == 0xFF) {
                return; // the controller's ACK or NAK of our answer
            }
            // Commands are recorded before the answer, so the test can check that 0x35 was sent.
            commands.add(cmd);
            switch (cmd) {
            case 0x30: // reset
                status = 0x13;
                answer(ACK);
                break;
            case 0x31: // get status: enabled bill types and security
                answer(0, 0, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 0x33: // poll
                poll();
                break;
            case 0x34: // enable bill types: 3 enable + 3 escrow mask bytes
                // Bytes 4 to 6 are the three enable mask bytes, and any set bit counts as
                // enabling.
                boolean on = (frame[4] | frame[5] | frame[6]) != 0;
                // Only an idle or disabled unit switches. An enable that arrives during power-up,
                // initializing or a note in progress is acknowledged and ignored.
                if (status == 0x19 || status == 0x14) {
                    status = on ? 0x14 : 0x19;
                }
                answer(ACK);
                break;
            case 0x35: // stack
                // Stacking starts only from escrow (0x80); otherwise the ACK changes nothing.
                if (status == 0x80) {
                    status = 0x17;
                }
                answer(ACK);
                break;
            case 0x37: { // identification: part number (15), serial number (12), asset number (7)
                // 34 = 15 + 12 + 7; the asset number is left as zeros.
                int[] id = new int[34];
                String text = "SM-RU1353      " + "41K123456789";
                for (int i = 0; i < text.length(); i++) {
                    id[i] = text.charAt(i);
                }
                answer(id);
                break;
            }
            case 0x41: { // bill table: 24 x (digit, country, power of ten)
                // 120 bytes hold 24 five-byte entries. Entry n starts at n * 5, so {4, 1, 2} puts
                // 1 x 10^2 = 100 at entry 4, the bill type that poll reports in escrow.
                int[] table = new int[120];
                int[][] notes = {{2, 1, 1}, {3, 5, 1}, {4, 1, 2}, {5, 5, 2}, {6, 1, 3}, {7, 5, 3}};
                for (int[] n : notes) {
                    table[n[0] * 5] = n[1];
                    table[n[0] * 5 + 1] = 'R';
                    table[n[0] * 5 + 2] = 'U';
                    table[n[0] * 5 + 3] = 'S';
                    table[n[0] * 5 + 4] = n[2];
                }
                answer(table);
                break;
            }
            default:
                answer(0x30); // illegal command
            }
        }

        /** Answers the status, then moves on as a validator does between two polls. */
        private void poll() throws IOException {
            // A note enters only while the unit is idling (0x14) and the test has set noteWaiting.
            if (status == 0x14 && noteWaiting) {
                status = 0x15; // accepting
            }
            // Status and sub are captured before they advance, so this poll reports the present
            // state and the next poll sees the next. Trace: reset 0x13 -> 0x19, enable 0x14, then
            // 0x15 -> 0x80 with sub 4; stack 0x17 -> 0x81 -> 0x14.
            int s = status;
            int sb = sub;
            switch (s) {
            case 0x13: status = 0x19; break;                  // initialize -> unit disabled
            case 0x15: status = 0x80; sub = 4; break;         // accepting -> escrow, bill type 4
            case 0x17: status = 0x81; break;                  // stacking -> stacked
            // Clearing noteWaiting after stacked means a second note is never accepted.
            case 0x81: status = 0x14; noteWaiting = false; break;
            default: break;
            }
            // Only escrow and stacked carry the bill-type byte.
            if (s == 0x80 || s == 0x81) {
                answer(s, sb);
            } else {
                answer(s);
            }
        }
    }

    @Test
    @Timeout(30)
    void insertedNoteIsStackedAndCountedByTheCashManager(@TempDir Path dir) throws Exception {
        // Without the native pseudo-terminal ports the test is skipped, not failed.
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        // Sum 10000 finds the banknote in the RUB scheme that the final count is keyed by.
        CashUnit r100 = CashSchemeRegistry.forCurrency("RUB").findBanknote(new Sum(10000));
        // Both boxes keep their files in the temporary folder.
        CashBox bills = new CashBox(dir.resolve("cash.obj").toString(), DeviceClass.CashAcceptor);
        CashBox coins = new CashBox(dir.resolve("coin.obj").toString(), DeviceClass.CoinAcceptor);
        LinkedBlockingQueue<Sum> shown = new LinkedBlockingQueue<>();
        // Every update puts the keeper's running total on the queue for the test thread to wait
        // on.
        KeeperListener screen = new KeeperListener() {
            @Override public void update(Keeper keeper, Sum added) { shown.add(keeper.getSum()); }
            @Override public void notifyNoMoreNeed() {}
        };
        try (Pty pty = new Pty()) {
            Validator device = new Validator(pty);
            // The driver's serial port opens the pseudo-terminal by name; the Validator holds the
            // other end.
            BaseCashValidator driver = CashAcceptorFactory.createValidator(DeviceType.Ccnet, new SerialPort(pty.name()));
            CashDeviceManager manager = new CashDeviceManager(bills, coins, null);
            manager.addAcceptor(driver);
            // The session is enabled and noteWaiting is set before either thread starts, so the
            // note is waiting when the validator first becomes idle.
            manager.enable(null, new Sum(100000), Set.of(r100), null, screen, 1, false);
            device.noteWaiting = true;
            device.start();
            Thread thread = new Thread(driver, "CashAcceptorThread");
            thread.setDaemon(true);
            thread.start();
            try {
                Sum sum;
                // Each wait lasts up to 20 seconds and empty totals are skipped. On a timeout sum
                // is null, and the assertion fails with the last commands attached.
                do {
                    sum = shown.poll(20, TimeUnit.SECONDS);
                } while (sum != null && sum.isEmpty());
                assertEquals(new Sum(10000), sum, "the 100 note reached the session; last commands "
                        + device.commands.subList(Math.max(0, device.commands.size() - 12), device.commands.size()));
                assertTrue(device.commands.contains(0x35), "the driver asked to stack the note");
                assertEquals(Integer.valueOf(1), bills.getKeeper().getCashUnits().get(r100));
            } finally {
                // The driver is stopped before the validator it polls, and the boxes are closed
                // last.
                thread.interrupt();
                thread.join(5000);
                device.interrupt();
                device.join(2000);
                bills.close();
                coins.close();
            }
        }
    }
}
