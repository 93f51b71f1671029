/*
 * Line-oriented AT command exchange over a serial port that returns raw response lines. Each call
 * writes a command, then reads lines through readLine and keeps them until a terminal result such
 * as OK or ERROR. send covers ordinary commands, sendUssd waits past OK for a +CUSD: reply, and
 * sendSms answers the prompt with the message text. The exchanges and readLine are synchronized on
 * the instance, so concurrent callers take turns on the port.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Connector {

    public static final char CR = '\r';
    public static final char LF = '\n';
    /**
     * Written after the SMS text to end it, as AT text mode expects.
     */
    public static final byte CTRL_Z = 0x1A;
    private final SerialPort port;
    private final Logger log;

    public Connector(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
    }

    public void open() throws WrongTypePortException, IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public void close() {
        port.close();
    }

    public synchronized List<String> send(String cmd, int timeout) throws ModemException {
        return send(cmd, CR, timeout, true);
    }

    public synchronized List<String> send(String cmd, int timeout, boolean getAnswer) throws ModemException {
        return send(cmd, CR, timeout, getAnswer);
    }

    /**
     * The command is lowercased with the US locale and followed by end, which is CR in the shorter
     * overloads. Pending input and output are flushed first so that stale bytes are not read as
     * the reply.
     */
    public synchronized List<String> send(String cmd, char end, int timeout, boolean getAnswer) throws ModemException {
        List<String> res = new LinkedList<>();
        try {
            String lcCmd = cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;
            
            log.debug(">>" + lcCmd);
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd1.getBytes("UTF-8"));
            Thread.sleep(40);
            // Without an answer the method returns null, not an empty list.
            if (!getAnswer) {
                return null;
            }
            String data;
            // readLine returns a string or throws, never null, so the loop ends only at a terminal
            // line or an IOException.
            while ((data = readLine(timeout)) != null) {
                // An echo is recognized only when it equals the lowercased command exactly, after
                // readLine has trimmed it.
                if (lcCmd.equals(data)) {
                    log.debug("echo present");
                } else if ("".equals(data)) {
                    log.debug("void str");
                } else {
                    res.add(data);
                    if ( data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)"))
                        break;
                }
            }
            log.debug("<<" + res);
            Thread.sleep(20);
            return res;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ModemException(ex);
        } catch (IOException ex) {
            // A timeout or overlong line after some lines were kept returns those partial lines
            // instead of failing; with nothing kept, it becomes a ModemException.
            if (!res.isEmpty())
                return res;
            throw new ModemException(ex);
        }
    }

    /**
     * Unlike send, there is no pause after writing, lines starting with "^" are dropped, and OK
     * does not end the read. The loop stops at an error code or at the first +CUSD: line, and any
     * IOException fails the call even when lines were already collected.
     */
    public synchronized List<String> sendUssd(String cmd,
            char end,
            int timeout) throws ModemException {
        List<String> res = new LinkedList<>();
        try {
            String lcCmd = cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;
            
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            log.debug(">>" + cmd1);
            port.write(cmd1.getBytes("UTF-8"));
            String data;
            while ((data = readLine(timeout)) != null) {
                if (lcCmd.equals(data)) {
                    log.debug("echo present");
                } else if ("".equals(data)) {
                    log.debug("void str");
                } else if (data.startsWith("^")) {
                    log.info("Skip " + data);
                } else {
                    res.add(data);
                    if (data.matches("OK")) {
                        log.info("Success, read data");
                    } else if (data.matches("(ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                        log.error("Error, exit[" + data + "]");
                        break;
                    } else if (data.startsWith("+CUSD:")) {
                        log.info("USSD answer was read. Exit");
                        break;
                    }
                }
            }
            log.info("<<" + res);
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
     * Sends AT+CMGS= followed by the lowercased argument and CR, without flushing the port first;
     * any IOException fails the call.
     */
    public synchronized List<String> sendSms(String cmd, String msg, int timeout) throws ModemException {
        List<String> res = new LinkedList<>();
        try {
            String cmdFull = "AT+CMGS=" + cmd.toLowerCase(Locale.US) + CR;
            
            log.debug("Command: " + cmdFull);
            port.setTimeout(timeout);
            port.write(cmdFull.getBytes("UTF-8"));
            String data;
            while ((data = readLine(timeout)) != null) {
                if (cmdFull.equals(data)) {
                    log.debug("echo present");
                } else {
                    log.info("new data: " + data);
                    res.add(data);
                    if (data.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE)")) {
                        log.error("Exit");
                        break;
                    }
                    // readLine ends a line at the prompt and trims it to ">", which triggers this
                    // branch; the text goes out with a CR and then CTRL_Z, and reading continues
                    // until the final result line.
                    if (data.startsWith(">")) {
                        log.error("Send text");
                        msg += CR;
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
     * Reads one byte per port.read call and tests the tail after each byte: bytes O, K, CR, LF
     * give "OK" at the fourth byte, and the prompt gives ">" after trimming. The timeout bounds
     * the whole line and is checked after each byte, and more than 400 bytes without a terminator
     * throws "Too long". Decoding uses the platform default charset.
     */
    private synchronized String readLine(int timeout) throws IOException  {
        long start = System.currentTimeMillis();
        List<Byte> res = new LinkedList<>();
        do {
            byte[] r = port.read(1);
            res.add(r[0]);
            log.debug(ByteUtils.listToHex(res));
            int sz = res.size();
            // a line ends with CR LF, or with the "> " prompt
            if (sz >= 2 &&
                    ((res.get(sz - 2) == CR && res.get(sz - 1) == LF) ||
                     (res.get(sz - 2) == '>' && res.get(sz - 1) == ' '))) {
                String str = new String(ByteUtils.listToBytes(res)).trim();
                log.debug("<<" + str);
                return str;
            }
            if (res.size() > 400)
                throw new IOException("Too long");
        } while (System.currentTimeMillis() - start <= timeout);
        throw new IOException("Too slow");
    }
    
}
