/*
 * Sends three-byte query commands over the port and parses the replies into a device id, a
 * firmware version and a serial number. The device-id reply is length-prefixed, while firmware and
 * serial replies have fixed sizes of 2 and 6 bytes.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.utils.BU;

public class ZebraApi {
    private BidirectionPort port;

    public ZebraApi(BidirectionPort port) {
        this.port = port;
    }

    public ZebraDeviceId getDeviceId() throws IOException {
        port.write(new byte[]{0x1B, 0x05, 0x63});
        // The second header byte is the total length including the two-byte header, so len - 2
        // bytes remain: for a total of 40, 38 are read.
        int len = BU.c(port.read(2)[1]);
        String result = new String(port.read(len - 2));
        Map<String, String> p = new HashMap<String, String>();
        for (String s : result.split(";")) {
            String[] r = s.split(":");
            // Fields without exactly one colon are skipped, so a key that is absent gives null in
            // the returned id.
            if (r.length == 2) {
                p.put(r[0].trim(), r[1].trim());
            }
        }

        return new ZebraDeviceId(p.get("MANUFACTURER"), p.get("MODEL"));
    }

    public String getFirmware() throws IOException {
        port.write(new byte[]{0x1B, 0x05, 0x07});
        byte[] res = port.read(2);
        return BU.c(res[0]) + "." + BU.c(res[1]);
    }

    public long getSerialNumber() throws IOException {
        port.write(new byte[]{0x1B, 0x05, 0x09});
        byte[] res = port.read(6);
        return BU.clbe(res, 0, 6);
    }

}
