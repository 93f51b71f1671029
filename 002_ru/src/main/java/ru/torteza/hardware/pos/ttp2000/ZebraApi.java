/*
 * Sends three-byte query commands to a Zebra TTP2000 over a bidirectional port and decodes the raw
 * replies into a device identity, a firmware string and a serial number. Each method writes its
 * query and then reads a reply of fixed or length-prefixed size from the same port, so calls must
 * not overlap on one port.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

/**
 * Low level API for Zebra TTP2000
 */
public class ZebraApi {
    private BidirectionPort port;

    public ZebraApi(BidirectionPort port) {
        this.port = port;
    }

    public ZebraDeviceId getDeviceId() throws IOException {
        port.write((byte) 0x1B, (byte) 0x05, (byte) 0x63);
        // The second byte of the two-byte header is the total reply length as an unsigned value,
        // header included; the first header byte is ignored.
        int len = ByteUtil.toUnsignedInt(port.read(2)[1]);
        if(len < 10)
            throw new IOException("Wrong answer len: "+ len);

        // Reads only the body: a length of 30 means 28 more bytes. The bytes are decoded with the
        // platform default charset.
        String result = new String(port.read(len -2));
        Map<String, String> params = new HashMap<>();
        // The body is parsed as semicolon-separated KEY:VALUE pairs with trimmed parts; an entry
        // without exactly one colon is skipped, and a missing key yields null in ZebraDeviceId.
        for (String kv : result.split(";")){
            String[] r = kv.split(":");
            if(r.length == 2)
                params.put(r[0].trim(), r[1].trim());
        }
        return new ZebraDeviceId(params.get("MANUFACTURER"), params.get("MODEL"));
    }

    public String getFirmware() throws IOException {
        port.write((byte) 0x1B, (byte) 0x05, (byte) 0x07);
        byte[] res = port.read(2);
        // Each byte becomes an unsigned number, so replies 2 and 5 give "2.5".
        return ByteUtil.toUnsignedInt(res[0]) + "." + ByteUtil.toUnsignedInt(res[1]);
    }

    public long getSerialNumber() throws IOException {
        port.write((byte) 0x1B, (byte) 0x05, (byte) 0x09);
        byte[] res = port.read(6);
        // All six reply bytes go to ByteUtil's 48-bit reader, which yields a long.
        return ByteUtil.FixedWidthCodec.readUInt48BE(res, 0, 6);
    }


}
