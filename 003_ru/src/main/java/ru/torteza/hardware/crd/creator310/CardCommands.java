/*
 * Sends the reader's individual commands through a PacketTransport built around the serial port,
 * and turns each reply into text, bytes or result objects. Each method passes a command byte, a
 * parameter byte and optional data to connection.transact, then reads fixed offsets of the reply.
 * The first two reply bytes echo the command and parameter, so answer data starts at index 2.
 * Status and error codes become text through keys in the package's messages bundle, and a key with
 * no message is returned as its own text.
 */
package ru.torteza.hardware.crd.creator310;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.hdw.base.ConnectedDevice;
import ru.torteza.hdw.dev.crd.ActivateException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

class CardCommands extends ConnectedDevice<PacketTransport> {

    private static final ResourceBundle messages = ResourceBundle.getBundle(CardCommands.class.getPackage().getName() + ".messages");

    public CardCommands(SerialPort port, Logger log) {
        super(new PacketTransport(port, log), log);
    }

    public final String getVersion(int mode) throws IOException {
        byte[] res = connection.transact(0x30, 0x31, null);
        // Decoded with the platform default charset and trimmed, starting after the two echoed
        // bytes.
        return new String(res, 2, res.length - 2).trim();
    }

    public final String getModelName() throws IOException {
        byte[] res = connection.transact(0x30, 0x3A, null);
        return new String(res, 3, res.length - 3).trim();
    }

    public final CardState getCardState() throws IOException {
        byte[] res = connection.transact(0x31, 0x30, null);
        // Masking with 0xFF keeps each value in 0..255, e.g. byte 0xCA gives 202 instead of -54.
        return new CardState(res[2] & 0xFF, res[3] & 0xFF, res[4] & 0xFF);
    }

    public final byte[] getStatus() throws IOException {
        byte[] res = connection.transact(0x31, 0x2F, null);
        byte[] state = new byte[7];
        // The reply must hold at least nine bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(res, 2, state, 0, 7);
        return state;
    }

    public final CommandResult2 setParameter(int p1, int p2) throws IOException {
        // p2 is the single data byte, and the result code comes from res[3], one past the first
        // data byte.
        byte[] res = connection.transact(0x2F, (byte) p1, new byte[]{(byte) p2});
        return new CommandResult2(res[3] & 0xFF);
    }

    private CommandResult2 setMode(int mode) throws IOException {
        byte[] res = connection.transact(0x2E, (byte) mode, null);
        return new CommandResult2(res[2] & 0xFF);

    }

    public final CommandResult2 setState(int mode) throws IOException {
        byte[] res = connection.transact(0x32, (byte) mode, null);
        return new CommandResult2(res[2] & 0xFF);
    }

    public final TrackResult readTrack(int track) throws IOException {
        // Sends data 0x30 followed by the track selector; in the reply, the 0x1F-separated track
        // segments start at index 4.
        byte[] res = connection.transact(0x45, 0x30, new byte[]{(byte) 0x30, (byte) track});
        byte[] trackData = new byte[res.length - 4];
        System.arraycopy(res, 4, trackData, 0, trackData.length);
        byte separator = 0x1F;
        List<byte[]> tracks = new LinkedList<byte[]>();
        List<Byte> trackContent = null;
        // A leading separator opens a segment without adding an empty one, and two separators in a
        // row add an empty one. The last segment is added after the loop, so data 1F 59 41 1F 59
        // 42 1F 4E gives [59 41], [59 42], [4E].
        for (byte b : trackData) {
            if (b == separator) {
                if (trackContent != null) {
                    tracks.add(ByteUtils.listToBytes(trackContent));
                }
                trackContent = new LinkedList<Byte>();
            } else {
                if (trackContent == null) {
                    trackContent = new LinkedList<Byte>();
                }
                trackContent.add(b);

            }
        }
        tracks.add(ByteUtils.listToBytes(trackContent));
        // Any segment count other than three is logged and thrown as an IOException.
        if (tracks.size() != 3) {
            logger.error("Track data: " + ByteUtils.bytesToHexSpaced(res));
            logger.error("Tracks:");
            for (byte[] rs : tracks) {
                logger.error("Track: " + ByteUtils.bytesToHexSpaced(rs));
            }
            throw new IOException("Wrong answer, track count: " + tracks.size());
        }
        byte[] trackRes;
        // 0x31 selects the first segment, 0x32 the second, and any other value the third.
        if (track == 0x31) {
            trackRes = tracks.get(0);
        } else if (track == 0x32) {
            trackRes = tracks.get(1);
        } else {
            trackRes = tracks.get(2);
        }
        // Only a leading 0x59 yields text, taken from the bytes after it; any other code is logged
        // and returned on its own.
        if ((trackRes[0] & 0xFF) == 0x59) {
            return new TrackResult(0x59, new String(trackRes, 1, trackRes.length - 1));
        } else {
            logger.error("Error on read track: " + ByteUtils.bytesToHexSpaced(trackRes));
            return new TrackResult(trackRes[0] & 0xFF);
        }
    }

    public final CommandResult2 setTrackMode(int mode) throws IOException {
        byte[] res = connection.transact(0x46, (byte) mode, null);
        return new CommandResult2(res[2] & 0xFF);
    }

    private CommandResult2 setTimeouts(int timeout1, int timeout2) throws IOException {
        byte[] res = connection.transact(0x49, (byte) timeout1, new byte[]{(byte) timeout2});
        return new CommandResult2(res[3] & 0xFF);
    }

    public final PacketTransport getTransport() {
        // Callers using the transport directly share its synchronized transact lock with these
        // commands.
        return connection;
    }

    private String formatState(CardState state) {
        if (state == null) {
            throw new NullPointerException("State is not set");
        }
        return describeState(0, state.getCardPosition()) + " | " + describeState(1, state.getFrontOptions()) + " | "
                + describeState(2, state.getRearOptions());
    }

    public static String describeState(int id, int data) {
        // For id 0 and data 0x4A the key is state.s1.0x4a; a failed lookup, such as a missing key,
        // returns the key itself.
        String key = String.format("state.s%d.0x%02x", id + 1, data);
        try {
            return messages.getString(key);
        } catch (Exception e) {
            return key;
        }

    }

    private static String describeError(int errorCode) {
        String key = String.format("activation.error.0x%02x", errorCode);

        try {
            return messages.getString(key);
        } catch (Exception e) {
            return key;
        }

    }

    public final byte[] activate() throws IOException, ActivateException {
        // Both 0x59 and 0x5A mean success, and the atr bytes start at index 5, three bytes past
        // the echo; any other code becomes an ActivateException carrying the described code.
        byte[] res = connection.transact(0x37, 0x30, null);
        if (res[2] == 0x59 || res[2] == 0x5A) {
            byte[] atr = new byte[res.length - 5];
            System.arraycopy(res, 5, atr, 0, atr.length);
            return atr;
        }
        throw new ActivateException(describeError(res[2]));
    }

    public final CommandResult2 getCardStatus() throws IOException {
        byte[] res = connection.transact(0x33, 0x31, null);
        return new CommandResult2(res[2] & 0xFF);
    }

    private byte[] getAtr() throws IOException {
        byte[] res = connection.transact(0x37, 0x2F, null);
        if (res[3] == 0x59 || res[3] == 0x5A) {
            byte[] atr = new byte[res.length - 5];
            System.arraycopy(res, 5, atr, 0, atr.length);
            return atr;
        }
        return null;
    }

    public final byte[] transmit(byte[] cmd, int protocol) throws IOException {
        // Prefixes the command with its length, low byte first, so a 5-byte command gives 05 00;
        // only the low 16 bits of a longer length fit.
        byte[] frame = new byte[cmd.length + 2];
        System.arraycopy(cmd, 0, frame, 2, cmd.length);
        frame[0] = (byte) cmd.length;
        frame[1] = (byte) (cmd.length >> 8);
        // The parameter is protocol plus 0x31, so protocol 0 sends 0x31 and protocol 1 sends 0x32.
        byte[] res = connection.transact(0x37, protocol + 0x31, frame);
        // Unlike activate, only 0x59 counts as success here; the bytes from index 5 on are
        // returned, and null is returned otherwise.
        if (res[2] == 0x59) {
            byte[] rApdu = new byte[res.length - 5];
            System.arraycopy(res, 5, rApdu, 0, rApdu.length);
            return rApdu;
        }
        return null;
    }

}
