/*
 * Assembles a request: callers set len, hAdr and lAdr and append payload bytes, then buildRequest
 * writes 0x02, two length bytes, three address bytes and the payload, reading the current fields
 * on each call.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.LinkedList;
import java.util.List;

public class UpdateBlock {
    private int len;
    private int hAdr, lAdr;

    public byte[] buildRequest ()
    {
        byte[] req = new byte [data.size()+6];

        req [0] = 0x02;

        // The length field is len plus 12, high byte first, so len 20 gives 00 20.
        req [1] = getFirstByteLen();
        req [2] = getSecondByteLen();
        // The address goes low byte of lAdr, then high byte of lAdr, then low byte of hAdr, so
        // lAdr 0x1234 with hAdr 0x05 gives 34 12 05.
        req [3] = getThirdByteAdr();
        req [4] = getSecondByteAdr();
        req [5] = getFirstByteAdr();

        for (int i = 0; i < data.size (); i++)
        {
            req [i+6] = data.get(i);
        }
        return req;
    }


    private final LinkedList<Byte> data = new LinkedList<Byte>();

    public byte getFirstByteLen()  { return (byte) (((len+12) >> 8) & 0xFF); }
    public byte getSecondByteLen() { return (byte) ((len+12) & 0xFF);        }
    public byte getFirstByteAdr()  { return (byte) (hAdr & 0xFF);            }
    public byte getSecondByteAdr() { return (byte) ((lAdr >> 8) & 0xFF);     }
    public byte getThirdByteAdr()  { return (byte) (lAdr & 0xFF);            }

    public void addData(String code) {
        for (int i = 0; i < code.length(); i += 2) {
            // Each pair of hex digits becomes one byte, so "0AFF" adds 0x0A then 0xFF; an
            // odd-length string throws on its last pair after the earlier pairs were already
            // added.
            Byte b = (byte) Integer.parseInt(code.substring(i, i+2), 16);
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
