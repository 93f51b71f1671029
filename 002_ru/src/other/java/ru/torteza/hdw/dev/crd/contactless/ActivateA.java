/*
 * Parses the result of an ISO 14443 type A activation: status byte, two-byte ATQ, SAK, and an
 * optional length-prefixed UID.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.io.ByteUtil;

public class ActivateA {
  
    public ActivateA(int atq, int sak, byte[] uid) {
        this.atq = atq;
        this.sak = sak;
        this.uid = uid;
    }
    
    
        public ActivateA(byte[] data) {
            
            //Status[1] + _ATQ[2] + _SAK[1] + LenUID[1] + Uid[...]
            if (data == null || data.length < 4) {
                throw new IllegalStateException("Data is not set");
            }
            
            // The ATQ is little-endian: bytes 0x44, 0x00 at indexes 1 and 2 give 0x0044, which is
            // 68.
            atq = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
            sak = data[3] & 0xFF;
            //LenUID
            if (data.length > 4) {
                byte[] id = new byte[data[4]];
                System.arraycopy(data, 5, id, 0, id.length);
                this.uid = id;
            }
            
            
         }
    private int atq;
    private int sak;
    private byte[] uid;

    public int getAtq() {
        return atq;
    }

    public int getSak() {
        return sak;
    }

    public byte[] getUid() {
            return uid;
        }

    @Override
    public String toString() {
        return "ActivateA{" + "atq=" + atq + ", sak=" + sak + ", uid=" + ByteUtil.toString(uid) + '}';
    }
    
    
    
}
