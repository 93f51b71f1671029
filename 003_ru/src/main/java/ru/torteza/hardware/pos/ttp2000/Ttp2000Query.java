/*
 * Sends 1B 05 queries on a port and decodes the replies: the device ID as length-prefixed text of
 * key: value pairs, the firmware as two bytes and the serial as six.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

final class Ttp2000Query {
    private BidirectionPort port;

    public Ttp2000Query(BidirectionPort port) {
        this.port = port;
    }

    public ZebraDeviceId queryDeviceId() throws IOException {
        port.write((byte)0x1b, (byte)0x05, (byte)0x63);
        //Формат ответа: <количество байт ответа> : ответ
        
        //read packet length
        int len;
        // The second header byte is the unsigned length, counted as including the two header
        // bytes: a header byte of 48 leads to reading 46 more. A length below 10 is rejected.
        if ((len = ByteUtil.toUnsignedInt(port.read(2)[1])) < 10) {
            throw new IOException("Wrong answer len: " + len);
        }
        String result = new String(port.read(len-2));

        //строка вида "MANUFACTURER: Zebra Inc; MODEL: DA-360; MRD: 00;" 
        Map<String, String> params = new HashMap<>();
        // Pieces with no colon or more than one are dropped, so a missing key makes the matching
        // getter return null.
        for (String pair : result.split(";")) {
            String[] kv = pair.split(":");
            if (kv.length == 2)
                params.put(kv[0].trim(), kv[1].trim());
        }

        return new ZebraDeviceId(
                params.get("MANUFACTURER"),
                params.get("MODEL"));
    }
    
    public String queryFirmware() throws IOException {
        port.write((byte)0x1b, (byte)5, (byte)7);
        byte[] res = port.read(2);
        // Reply bytes 01 0A give "1.10".
        return ByteUtil.toUnsignedInt(res[0]) + "." + ByteUtil.toUnsignedInt(res[1]);
    }
    
    public long querySerial() throws IOException {
        port.write((byte)0x1b, (byte)5, (byte)9);
        byte[] res = port.read(6);
        return ByteUtil.readUnsignedLong(res, 0, 6, ByteUtil.ByteOrder.BigEndian);
    }
    
}
