/*
 * Command layer for the GPT22 bill validator. Each method sends one command code, with optional
 * data bytes, through Connector and decodes the reply payload. Status replies become GptStatus,
 * identity replies become hex-digit strings, and reject and error codes are looked up in the
 * messages bundle of this package. open must be called before any command, and close releases the
 * port.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Api {
    
    /**
     * Loaded when the class is initialised; if the bundle is missing, getBundle throws
     * MissingResourceException and the class cannot be used.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Api.class.getPackage().getName() + ".messages");
    
    public static final int    MODE_POLLED = 0x01;
    public static final int    MODE_ESCROW = 0x02;
    
    private final Connector conn;
    private final Logger log;
    
    public Api(SerialPort port, Logger log){
        conn=new Connector(port, log);
        this.log=log;
    }
    
    public void open() throws IOException{
        conn.open();
    }
    
    public void close(){
        conn.close();
    }
    
    public Connector getConnector(){
        return conn;
    }
    
    public void reset() throws IOException{
        conn.sendMessage(0x36);
    }
    
    public void resetUnitSetup() throws IOException{
        conn.sendMessage(0x35);
    }
    
    public void resetStatistics() throws IOException{
        conn.sendMessage(0x32);
    }
    
    public void resetBillCounter() throws IOException{
        conn.sendMessage(0x34);
    }
    
    public void setInhibit(boolean inhibit) throws IOException{
        conn.sendMessage(inhibit ? 0xF0 : 0xF1);
    }
    
    public void setMode(int mode) throws IOException{
        // The mode value is sent as a single data byte.
        conn.sendMessage(0x40, new byte[]{BU.c(mode)});
    }
    
    public void requestMode() throws IOException{
        conn.sendMessage(0xC0);
    }
    
    /**
     * A 3-byte reply is status only; in a longer one the first 3 bytes are status and the rest is
     * barcode data. Any failure while splitting, such as a reply shorter than 3 bytes, is printed
     * and rethrown as IOException.
     */
    public GptStatus requestStatus() throws IOException{
        byte[] res=conn.sendMessage(0xCC);
        GptStatus s;
        try{
            if (res.length==3) s=new GptStatus(res, null);
            else {
                byte[] st=new byte[3];
                System.arraycopy(res, 0, st, 0, 3);
                byte[] bar=new byte[res.length-3];
                System.arraycopy(res, 3, bar, 0, bar.length);
                s=new GptStatus(st, bar);
            }
            return s;
        }catch (Throwable ex){
            System.out.println("dd="+BU.toString(res));
            throw new IOException(ex);
        }
    }

    public void setStackerRequire(boolean require) throws IOException{
        conn.sendMessage(require ? 0x46 : 0x45);
    }
    
    public void setBillEnables(int mask) throws IOException{
        // Two data bytes, the mask and then the mask shifted right by 8, so the low 8 bits go
        // first: 0x0103 sends 03 then 01.
        conn.sendMessage(0x41, new byte[]{BU.c(mask), BU.c(mask>>8)});
    }
    
    public void requestBillEnables() throws IOException{
        conn.sendMessage(0xC1);
    }
    
    public void setSecurityLevel(int mask) throws IOException{
        conn.sendMessage(0x42, new byte[]{BU.c(mask), BU.c(mask>>8)});
    }
    
    public void acceptBill() throws IOException{
        conn.sendMessage(0x80);
    }
    
    public void returnBill() throws IOException{
        conn.sendMessage(0x81);
    }
    
    public void readRealTimeClock() throws IOException{
        conn.sendMessage(0xd1);
    }
    
    public String requestSerial() throws IOException{
        // Each reply byte becomes two hex digits, so a reply of 0x12 0x34 reads as "1234".
        return bcdToString(conn.sendMessage(0xd2));
    }
    
    public String requestAssetNumber() throws IOException{
        return bcdToString(conn.sendMessage(0xd3));
    }
    
    public String requestFactoryNumber() throws IOException{
        return bcdToString(conn.sendMessage(0xd4));
    }
    
    public String requestProgramRevision() throws IOException{
        return BU.safeConvert(conn.sendMessage(0xd8)).trim();
    }
    
    /**
     * Only the year and the week of the year come from the reply; the time of day is zeroed, and
     * the other fields keep the calendar's current values. A first byte of 0x12 reads as decimal
     * 12, so 12 is added to the year 2000.
     */
    public Date requestProductionDate() throws IOException{
        byte[] res=conn.sendMessage(0xd5);
        Calendar cal=new GregorianCalendar();
        cal.set(Calendar.YEAR, 2000+bcdToInt(res[0]));
        cal.set(Calendar.WEEK_OF_YEAR, bcdToInt(res[1]));
        cal.set(Calendar.HOUR_OF_DAY,  0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    /**
     * Writes one log line with a fixed-width column per flag, blank when the flag is unset, so the
     * lines for successive statuses line up.
     */
    public void debugData(GptStatus s){
        log.info(
            (s.isBillStacked() ? "*stcd" : "     ")+" "+
            (s.isEscrow() ? "*escd" : "     ")+
            (s.isInvalidEscrow() ? "+inld" : "")+" "+
            (s.isBillReturned() ? "*retd" : "     ")+" "+
            (s.isIdle() ? "*idl" : "    ")+" "+
            (s.isAccepting() ? "*accg" : "     ")+" "+
            (s.isStacking() ? "*stcg" : "     ")+" "+
            (s.isCheat() ? "*che" : "    ")+" "+
            (s.isReturning() ? "*retg" : "     ")+" "+
            (s.isRejecting() ? "*rejg" : "     ")+" "+
            (s.isPowerOn() ? "*pon" : "    ")+""+
            (s.isUpWithBill() ? "+wbil" : "")+" "+
            (s.isInhibit() ? "*ihb" : "    ")+" "+
            (s.isDisabled() ? "*dis" : "    ")+" "+
            (s.isTimeOut() ? "*to" : "   ")+" "+
            (s.isStackerFull() ? "*sful" : "     ")+" "+
            (s.isStackerOff() ? "*soff" : "     ")+" "+
            (s.isStackerJamm() ? "*sjam" : "     ")+" "+
            (s.isBillJam() ? "*bjam" : "     ")+""+
            (s.getBillType()!=null ? "|Bill type: "+s.getBillType() : "")+
            (s.getRejectingCode()!=null ? "|Reject code: "+BU.toHex(s.getRejectingCode())+","+getRejectMessage(s.getRejectingCode()) : "")
        );        
    }
    
    /**
     * The key is "reject." plus two upper-case hex digits, so code 10 looks up reject.0A; a
     * missing key gives "Unknown state 10".
     */
    public String getRejectMessage(int code){
	try{
	    return bundle.getString("reject."+String.format("%02X", code));
	}catch (Throwable ex){
	    return "Unknown state "+code;
	}
    }
    
    public String getErrorMessage(int error){
	try{
	    return bundle.getString("error."+String.format("%02X", error));
	}catch (Throwable ex){
	    return "Unknown state "+error;
	}
    }

    /**
     * Reads a byte's two hex digits as a decimal number, so 0x25 gives 25; a digit above 9, as in
     * 0x1A, makes parseInt throw NumberFormatException.
     */
    private int bcdToInt(byte d){
        return Integer.parseInt(String.format("%02x", d));
    }
    
    private String bcdToString(byte[] d){
        StringBuilder sb=new StringBuilder();
        for (byte b: d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
    
}
