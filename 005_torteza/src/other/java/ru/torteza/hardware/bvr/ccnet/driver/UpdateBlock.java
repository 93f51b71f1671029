/*
 * Holds one firmware block and frames it as a write request. The request is a six-byte header
 * followed by the data bytes: a leading 2, a two-byte length and three address bytes. The data is
 * added as hex text.
 */
package ru.torteza.hardware.bvr.ccnet.driver;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple Data bean for update operation
 */
class UpdateBlock {

    private int len;
    private int hAdr;
    private int lAdr;
    private final LinkedList<Byte> data = new LinkedList<Byte>();

    public UpdateBlock() {
    }

    public byte[] buildRequest() {
        byte[] req = new byte[data.size() + 6];
        req[0] = 2;
        req[1] = getFirstByteLen();
        req[2] = getSecondByteLen();
        // The address is sent low byte of lAdr first, then the high byte of lAdr, then the low
        // byte of hAdr.
        req[3] = getThirdByteAdr();
        req[4] = getSecondByteAdr();
        req[5] = getFirstByteAdr();

        for (int i = 0; i < data.size(); i++) {
            req[i + 6] = data.get(i);
        }
        return req;
    }

    public byte getFirstByteLen() {
        // The header length is the data length plus 12; for 256 data bytes that is 268, sent as
        // 0x01 then 0x0C.
        return (byte) (len + 12 >> 8 & 0xff);
    }

    public byte getSecondByteLen() {
        return (byte) (len + 12 & 0xff);
    }

    public byte getFirstByteAdr() {
        return (byte) (hAdr & 0xff);
    }

    public byte getSecondByteAdr() {
        return (byte) (lAdr >> 8 & 0xff);
    }

    public byte getThirdByteAdr() {
        return (byte) (lAdr & 0xff);
    }

    public void addData(String code) {
        // Reads two hex digits per byte; a string of odd length makes substring throw on its last
        // pair.
        for (int i = 0; i < code.length(); i += 2) {
            Byte b = (byte) Integer.parseInt(code.substring(i, i + 2), 16);
            data.add(b);
        }
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void sethAdr(int hAdr) {
        this.hAdr = hAdr;
    }

    public void setlAdr(int lAdr) {
        this.lAdr = lAdr;
    }

    public List<Byte> getData() {
        return data;
    }
}
