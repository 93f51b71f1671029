/*
 * Decodes the three status bytes returned by the validator into named flags, plus the channel or
 * reject code packed into the low five bits of the first byte. Gpt22Validator compares successive
 * instances with equals to spot changes, so equality and hashCode depend on the status bytes
 * alone, not on the barcode.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.util.Arrays;

import ru.torteza.io.ByteUtil;

final class GptStatus {
    
    // Три статусных байта
    private final byte[] data;
    private final byte[] barcode;

    /**
     * Exactly three status bytes are required, otherwise IllegalArgumentException is thrown; the
     * barcode is not checked.
     */
    GptStatus(byte[] data, byte[] barcode){
        if(data==null||data.length!=3)
            throw new IllegalArgumentException("data size must be 3 bytes");
        this.data=data;
        this.barcode=barcode;
    }
    
    final boolean isStacked(){
        return (data[0] & 0x80  )!=0;
    }
    
    final boolean isReturned(){
        return (data[0] & 0x40 )!=0;
    }

    final boolean isEscrow(){
        return (data[0] & 0x20   )!=0;
    }
    
    final boolean isCheated(){
        return (data[1] & 0x80  )!=0;
    }

    final boolean isPowerOn(){
        return (data[1] & 0x40 )!=0;
    }
    
    final boolean isFlagB1x20(){
        return (data[1] & 0x20 )!=0;
    }
    
    final boolean isRejected(){
        return (data[1] & 0x10 )!=0;
    }
    
    final boolean isStacking(){
        return (data[1] & 0x08 )!=0;
    }
    
    final boolean isReturning(){
        return (data[1] & 0x04)!=0;
    }

    final boolean isAccepting(){
        return (data[1] & 0x02)!=0;
    }
    
    /**
     * The idle bit counts only while the stacked bit is clear: with data[0]=0x83 and data[1]=0x01
     * this returns false.
     */
    final boolean isIdling(){
        return ((data[1] & 0x01 )!=0)&&!isStacked();
    }
    
    final boolean isInhibit(){
        return (data[2] & 0x80   )!=0;
    }
    
    
    final boolean isFlagB2x40(){
        return (data[2] & 0x40     )!=0;
    }
    
    final boolean isFlagB2x20(){
        return (data[2] & 0x20     )!=0;
    }

    final boolean isPowerOnWithBill(){
        return (data[2] & 0x10 )!=0;
    }

    final boolean isStackerFull(){
        return (data[2] & 0x08  )!=0;
    }
    
    static boolean isNeverSet(){
        return false;
    }
    
    final boolean isJammed(){
        return (data[2] & 0x02  )!=0;
    }
    
    final boolean isFlagB2x01(){
        return (data[2] & 0x01  )!=0;
    }
    
    /**
     * The channel is the low five bits of the first byte, so 0..31, and is given only while escrow
     * or stacked is set. For example, data[0]=0x23 has escrow bit 0x20 and gives channel 3;
     * otherwise the result is null.
     */
    final Integer getChannel(){
        if(isEscrow()||isStacked()){
            return data[0]&0x1F;
        }else{
            return null;
        }
    }
    
    /**
     * Reads the same five bits as the channel, but only while the rejected bit 0x10 of the second
     * byte is set.
     */
    final Integer getRejectCode(){
        if(isRejected()){
            return data[0]&0x1F;
        }else{
            return null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null)return false;
        if (getClass() != obj.getClass())return false;
        GptStatus other = (GptStatus) obj;
        for(int i=0;i<data.length;i++)
            if(data[i]!=other.data[i])
                return false;
        
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 3;
        hash = 89 * hash + Arrays.hashCode(this.data);
        return hash;
    }
    
    @Override
    public final String toString(){
        return "GptStatus{"+"data="+ByteUtil.toHexString(data)+", bar="+ByteUtil.toHexString(barcode)+'}';
    }
    
}
