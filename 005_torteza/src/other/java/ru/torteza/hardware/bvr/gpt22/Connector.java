/*
 * Frames messages and exchanges them with the device over a serial port. A frame is STX, the total
 * length, the command, any data and a checksum byte. sendMessage writes the frame, scans the reply
 * for STX, checks the checksum and returns the bytes between the reply code and the checksum. IO
 * errors count against attemptCount with a random pause after them, and NAK replies are counted
 * separately, up to ten.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Connector {
    
    private static final int STX = 0x02;
    private static final int ACK = 0x00;
    private static final int NAK = 0xFF;
    private static final int IRQ = 0x55;
    
    private final SerialPort port;
    private final Logger log;

    private int attemptCount = 3;
    private int attemptsPause = 500;
    private int defaultTimeout = 750;
    
    public Connector(SerialPort port, Logger log){
        this.port=port;
        this.log=log;
    }
    
    public void open() throws IOException{
        port.open();
    }
    
    public void close(){
        port.close();
    }

    public void setParams(int attemptCount, int defaultTimeout) {
        this.attemptCount = attemptCount;
        this.defaultTimeout = defaultTimeout;
    }
    
    public byte[] sendMessage(int cmd) throws IOException{
        return sendMessage(cmd, null, null);
    }
    
    public byte[] sendMessage(int cmd, byte[] data) throws IOException{
        return sendMessage(cmd, data, null);
    }
    
    public byte[] sendMessage(int cmd, byte[] data, Integer timeout) throws IOException{
        IOException last=null;
        byte[] request=getMessage(cmd, data);
        try {
            // only IO errors count as spent attempts
            int i=0;
            int nak=0;
            // Both limits are checked only when an attempt ends with an IOException; after a NAK
            // the method sleeps a second and reads on for another frame without writing the
            // request again.
            while ((i<attemptCount) && (nak<10)){
                try{
                    port.flush(Flush.RxTx);
                    if (log.isDebugEnabled()) log.debug(">>"+BU.toString(request));
                    // A null timeout uses defaultTimeout, which setParams can change.
                    port.setTimeout(timeout==null ? defaultTimeout : timeout);
                    port.write(request);
                    // Up to 100 bytes before STX are skipped as noise before the attempt fails.
                    for (int j=0;j<100;j++) {
                        int res=port.readByte();
                        if (res==STX){
                            int len=port.readByte();log.debug("answer len="+len);
                            // len counts the whole frame, so a value under 4 leaves no room for
                            // code and checksum; after STX and len, len-2 bytes remain.
                            if (len<4) throw new IOException("Wrong answer length: "+len);
                            byte[] ans=port.read(len-2);
                            byte[] full =new byte[len];
                            full[0]=STX;
                            full[1]=BU.c(len);
                            System.arraycopy(ans, 0, full, 2, ans.length);
                            if (log.isDebugEnabled()) log.debug("<< "+BU.toString(full));
                            if (getCrc(full)!=full[full.length-1]) throw new IOException("CRC is not valid: "+BU.toString(full));
                            int code=BU.c(full[2]);
                            if (code==NAK){
                                nak++;
                                log.info("NAK, sleep 1 second");
                                last=new IOException("NAK");
                                Thread.sleep(1000);
                            }else if ((code==ACK) || (code==cmd)){
                                byte[] result=new byte[full.length-4];
                                System.arraycopy(full, 3, result, 0, result.length);
                                if (log.isDebugEnabled()) log.debug("<< data="+BU.toString(result));
                                return result;
                            }else{
                                throw new IOException("Wrong answer: "+BU.toString(full));
                            }
                        }else{
                            if (log.isDebugEnabled()) log.debug("<< SPAM "+BU.toHex(res));
                        }
                    }
                    throw new IOException("No STX in answer");
                } catch (IOException ex){
                    i++;
                    log.info("IO error "+ex.getMessage());
                    last=ex;
                    // No pause follows the last failed attempt; with attemptCount 3 only the first
                    // failure is followed by a pause, of 0 to attemptsPause-1 ms.
                    if (i+1<attemptCount){
                        Random rnd=new Random();
                        int r=rnd.nextInt(attemptsPause);
                        log.info("Sleep "+r+" msec");
                        Thread.sleep(r);
                    }
                }
            }
        }catch (InterruptedException ex){
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        throw new IOException("IO erron on "+attemptCount+" attempts", last);
    }
    
    /**
     * The length byte counts every byte, including STX and the checksum: command 0x36 with no data
     * gives 02 04 36 C4.
     */
    public byte[] getMessage(int cmd, byte[] data){
        byte[] req=new byte[4+(data==null ? 0 : data.length)];
        req[0]=BU.c(STX);
        req[1]=BU.c(req.length);
        req[2]=BU.c(cmd);
        if (data!=null) System.arraycopy(data, 0, req, 3, data.length);
        req[req.length-1]=getCrc(req);
        return req;
    }

    /**
     * Negates the byte sum of all but the last byte, so the whole frame sums to 0 mod 256:
     * 0x02+0x04+0x36=0x3C, and 0x100-0x3C gives 0xC4.
     */
    private byte getCrc(byte[] packet){
        byte crc=0;
        for (int i=0;i<packet.length-1;i++) crc+=packet[i];
        return (byte)(0x100-crc);
    }
    
}
