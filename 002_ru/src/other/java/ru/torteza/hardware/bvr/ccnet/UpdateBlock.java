/*
 * Holds one firmware block from the flash image and serialises it into the request that Updater
 * writes to the device. UpdateParser sets the length, the upper and lower address and the data,
 * and buildRequest packs them behind a fixed header.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.util.LinkedList;
import java.util.List;

class UpdateBlock {
    
    private int len;
    private int hAdr;
    private int lAdr;
    private final LinkedList<Byte> data = new LinkedList<>();
    
    
    /**
     * Layout: 0x02, then len+12 as high and low byte, then the low byte of lAdr, the high byte of
     * lAdr and the low byte of hAdr, then the data. Example: len 256 gives 268 = 0x010C, sent as
     * 0x01, 0x0C.
     */
    public byte[] buildRequest(){
        byte[] req = new byte[data.size() + 6];
        req[0] = 0x02;
        req[1]= getFirstByteLen();
        req[2] = getSecondByteLen();
        req[3] = getThirdByteAdr();
        req[4]= getSecondByteAdr();
        req[5] = getFirstByteAdr();
        for(int i=0;i<data.size();i++){
            req[i+6] = data.get(i);
        }
        return req;
    }
    
  
    
    public byte getFirstByteLen(){
        return (byte)((len+12>>8) & 0xff );
       
    }

   public byte getSecondByteLen() {
       return (byte)((len+12) & 0xff);
      
   }
    
    public byte getFirstByteAdr(){
        return (byte) ((hAdr) & 0xff);
    }
    
    public byte getSecondByteAdr(){
        return (byte) ((lAdr >> 8) & 0xff);
    }
    
    public byte getThirdByteAdr(){
        return (byte) ((lAdr) & 0xff);
    }

    /**
     * Reads the string as hex digit pairs, one byte per pair, so 32 characters give 16 bytes. An
     * odd length makes substring throw, and a non-hex pair throws NumberFormatException.
     */
    public void addData(String code){
            for(int i=0;i<code.length();i=i+2){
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
