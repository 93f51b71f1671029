/*
 * Reads a printer's model id, model name and firmware text over a bidirectional port by sending
 * three-byte queries and reading the replies. The name and firmware replies share getStrAnswer's
 * framing, and getFirmware leaves the port timeout at 400 for later calls.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public class CommonBdInfoExtractor implements InfoExtractor {

    private final BidirectionPort port;

    public CommonBdInfoExtractor(BidirectionPort port) {
        this.port = port;
    }

    @Override
    public int getModelId() throws IOException {
        port.write(new byte[]{0x1D, 0x49, 0x01});
        return port.readByte();

    }

    @Override
    public String getModel() throws IOException {
        port.write(new byte[]{0x1D, 0x49, 0x43});
        return new String(getStrAnswer());
    }

    @Override
    public String getFirmware() throws IOException {
        port.setTimeout(400);
        port.write(new byte[]{0x1D, 0x49, 0x41});
        return new String(getStrAnswer()).trim();
    }

    /**
     * Skips up to 10 bytes looking for 0x5F, then collects up to 40 bytes until a zero byte, which
     * ends the string and is dropped; if none comes it resumes the 0x5F search, then throws.
     */
    private byte[] getStrAnswer() throws IOException {
        for (int i = 0; i < 10; i++) {
            if (port.readByte() == 0x5F) {
                List<Byte> res = new LinkedList<>();
                for (int j = 0; j < 40; j++) {
                    byte[] b = port.read(1);
                    if (b[0] == 0) {
                        return ByteUtils.listToBytes(res);
                    } else {
                        res.add(b[0]);
                    }
                }
            }
        }
        throw new IOException("Wrong answer");
    }


}
