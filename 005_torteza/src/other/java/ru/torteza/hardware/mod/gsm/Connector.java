/*
 * Exchanges text AT commands with a modem over a serial port. Each send method lowercases the
 * command, appends a terminator, writes it and collects reply lines from readLine, skipping echoes
 * and blank lines, until a final result line or another stop condition. readLine assembles bytes
 * until CR LF or the "> " prompt, within a time limit and a 400-byte cap. open must be called
 * first, and the public send methods are synchronized so exchanges on one instance never
 * interleave.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

//========
//AT - to check interface
//ATA - to answer call
//ATD <phone number> - to make call
//ATE0 - to disable echo
//AT+CMEE=2 - read error code
//AT^USSDMODE=0
//AT+CPIN? - check enter pin
//AT+CPIN="1111" - unlock sim
//AT+CSQ - signal quality
//AT+CREG? - check we are in the network
//AT+CMGF? - short message mode
//AT+CSDH? - set len of message
//AT+CSMS? - supported service
//AT+CMGS="<phone number>"\r - send sms
//AT+CLPS
//AT+CLPR
//AT+CLCK
//AT+VTS= <str>; ATH
//=========
public class Connector {
    public static final char CR=0x0D;
    public static final char LF=0x0A;
    public static final byte CTRL_Z=0x1a;
    private final SerialPort port;
    private final Logger log;

    public Connector(SerialPort port,Logger log){
        // Null arguments are rejected here so later calls can use the port and log without checks.
        if (port==null){
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log==null){
            throw new IllegalArgumentException("Logger is null");
        }
        this.port=port;
        this.log=log;
    }

    public void open() throws WrongTypePortException, IOException {
        port.open();
        // Flow control is switched off right after opening, before any command is written.
        port.setFlow(Flow.None);
    }
    public void close(){
        port.close();
    }

    /**
     * Uses CR as terminator and waits for the reply lines.
     */
    public synchronized List<String> send(String cmd, int timeout) throws ModemException {
        return send(cmd,CR,timeout,true);
    }

    public synchronized List<String> send(String cmd, int timeout,boolean getAnswer) throws ModemException {
        return send(cmd,CR,timeout,getAnswer);
    }

    /**
     * Flushes both buffers first so stale bytes are not read as this command's reply. When
     * getAnswer is false it returns null instead of a list, after a 40 ms pause.
     */
    public synchronized List<String> send(String cmd,char end, int timeout,boolean getAnswer) throws ModemException {
        List<String> res=new LinkedList<String>();
        try {
            // Lowercases with Locale.US so the result does not depend on the default locale; the
            // echo check below compares against this same lowercased text.
            String lcCmd=cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;
            log.debug(">>"+lcCmd);
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd1.getBytes("UTF-8"));
            Thread.sleep(40);
            if (!getAnswer) return null;
            String data;
            while((data=readLine(timeout))!=null){
                if (lcCmd.equals(data)) {
                    log.debug("echo present");
                } else if ("".equals(data)) {
                    log.debug("void str");
                } else {
                    res.add(data);
                    // The regex must match the whole line, so "OK" ends the read while a line like
                    // "+CSQ: 20,0" is collected and reading goes on.
                    if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                        break;
                    }
                }
            }
            log.debug("<<"+res);
            Thread.sleep(20);
            return res;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ModemException(ex);
        } catch (IOException ex) {
            // If readLine fails after some lines were collected, the partial list is returned;
            // only an empty result turns into a ModemException.
            if (!res.isEmpty()) return res;
            throw new ModemException(ex);
        }
    }

    /**
     * Unlike send, an OK line does not end the read: it goes on until a "+CUSD:" line or an error
     * result arrives. Lines starting with "^" are skipped, and any IOException discards the
     * partial result and becomes a ModemException.
     */
    public synchronized List<String> sendUssd(String cmd,char end, int timeout) throws ModemException {
        List<String> res=new LinkedList<String>();
        try {
            String lcCmd=cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            log.debug(">>"+cmd1);
            port.write(cmd1.getBytes("UTF-8"));
            String data;
            while((data=readLine(timeout))!=null){
                if (lcCmd.equals(data)) {
                    log.debug("echo present");
                } else if ("".equals(data)) {
                    log.debug("void str");
                } else if (data.startsWith("^")){
                    //skip service message
                    log.info("Skip "+data);
                } else {
                    res.add(data);
                    if (data.matches("OK")) {
                        log.info("Success, read data");
                    } else if (data.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                        log.error("Error, exit["+data+"]");
                        break;
                    } else if (data.startsWith("+CUSD:")){
                        log.info("USSD answer was read. Exit");
                        break;
                    }
                }
            }
            log.info("<<"+res);
            Thread.sleep(20);
            return res;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ModemException(ex);
        } catch (IOException ex) {
            throw new ModemException(ex);
        }
    }

    /**
     * Writes AT+CMGS= with the lowercased argument and CR without flushing first. When a line
     * starting with ">" arrives, it writes the message with CR and then CTRL_Z, and keeps reading
     * until a final result line.
     */
    public synchronized List<String> sendSms(String cmd,String msg, int timeout) throws ModemException {
        List<String> res=new LinkedList<String>();
        try {
            String cmdFull = "AT+CMGS="+cmd.toLowerCase(Locale.US) + '\r';
            log.debug("Command: "+cmdFull);
            port.setTimeout(timeout);
            port.write(cmdFull.getBytes("UTF-8"));
            String data;
            while((data=readLine(timeout))!=null){
                if (cmdFull.equals(data)) {
                    log.debug("echo present");
                } else {
                    log.info("new data: "+data);
                    res.add(data);
                    if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")){
                        log.error("Exit");
                        break;
                    } else if (data.startsWith(">")) {
                        //send text
                        log.error("Send text");
                        msg+='\r';
                        port.write(msg.getBytes("UTF-8"));
                        port.write(CTRL_Z);
                    }
                }
            }
            return res;
        } catch (IOException ex) {
            throw new ModemException(ex);
        }
    }

    /**
     * Reads one byte at a time and returns the trimmed text once the last two bytes are CR LF or
     * "> ". The "> " case lets the SMS prompt, which has no line ending, come back as a line. It
     * throws "Too long" past 400 bytes and "Too slow" when the timeout in milliseconds runs out
     * without a complete line.
     */
    private synchronized String readLine(int timeout) throws IOException {
        long start=System.currentTimeMillis();
        List<Byte> res=new LinkedList<Byte>();
        do {
            byte[] r=port.read(1);
            res.add(r[0]);
            log.debug(BU.toString(res));
            int sz=res.size();
            // Because && binds tighter than ||, this tests two separate endings: CR followed by
            // LF, or '>' followed by a space.
            if (sz>=2 && (res.get(sz-2)==CR && res.get(sz-1)==LF || res.get(sz-2)=='>' && res.get(sz-1)==' ')){
                String str=new String(BU.convert(res)).trim();
                log.debug("<<"+str);
                return str;
            }
            if (res.size()>400) throw new IOException("Too long");
        } while(System.currentTimeMillis()-start<=timeout);
        throw new IOException("Too slow");
    }
}
