/*
 * Identifies a printer model from the id that request 29 73 1 returns, and maps it to a name. An
 * id of 0xff means the real id arrives as two bytes from request 29 73 255. An id of 0x5d triggers
 * a second query that can change the result to 537. getStatusText reads four bytes from request 29
 * 73 3 as text.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

public final class PosModelReader implements PosDataReader {

    private final BidirectionPort port;

    public PosModelReader(BidirectionPort port) {
        this.port = port;
    }

    @Override
    public final int getErrorCode() throws IOException {
        port.write((byte) 29, (byte) 73, (byte) 1);
        int oneByte;
        if ((oneByte = port.readByte()) == 0x5d) {
            // models reporting 0x5d may be a VKP80II-SX, told apart by an extra query
            port.write((byte) 29, (byte) 73, (byte) 5);
            byte[] response;
            // tryRead may return null; only an exact two-byte answer 02 19 gives 537, which is
            // 0x219, and anything else keeps 0x5d.
            if ((response = port.tryRead(2)) != null && response.length == 2) {
                if (response[0] == 0x02 && response[1] == 0x19) {
                    return 537;
                }
            }
        }

        // Masking with 0xFF makes the test hold whether readByte returns the byte signed or
        // unsigned.
        if ((oneByte & 0xFF) != 0xff) {
            return oneByte;
        }

        // 0xff means the id is sent as two bytes
        port.write((byte) 29, (byte) 73, (byte) -1);
        byte[] bytes;
        // The high byte is shifted left by 8 as a signed value and the low byte is added unsigned,
        // so 02 05 gives 0x205; a high byte of 0x80 or above makes the id negative.
        return (bytes = port.read(2))[0] << 8 | ByteUtil.toUnsignedInt(bytes[1]);
    }

    @Override
    public final String getDeviceInfo() throws IOException {
        int id;
        // Ids outside the listed cases fall to default, which labels the id in hex.
        switch (id = getErrorCode()) {
            case 0x5d:
                return "VKP80";
            case 0x93:
                return "TG2480";
            case 0x95:
                return "VKP80II-EE";
            case 0xa7:
                return "TG2460";
            case 0xa8:
                return "TG2480H";
            case 0xac:
                return "TL80";
            case 0xad:
                return "TL60";
            case 0x205:
                return "VKP80II";
            case 0x219:
                return "VKP80II-SX";
            default:
                return "UNK " + ByteUtil.toHexByte(new int[]{id});
        }
    }

    @Override
    public final String getStatusText() throws IOException {
        port.write((byte) 29, (byte) 73, (byte) 3);
        // Exactly four bytes are decoded with the platform default charset.
        return new String(port.read(4));
    }
}
