/*
 * Speaks the CIO-20 board's line-based text commands over a serial port. Each public method builds
 * a command string, sends it through a single Connector, and turns the reply into a plain string,
 * a bit mask or a success check. Setting commands require the reply "OK" and otherwise raise
 * IOControllerException. Input and output queries expect "name=" followed by '0'/'1' characters,
 * which become an int whose bit i mirrors character i. The port is opened only through open, and
 * close drops any IOException.
 */
package ru.torteza.hardware.ioc.cio20.api;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.ioc.IOControllerException;
import ru.torteza.io.serial.SerialPort;

public class Api {
    
    /**
     * Setting commands compare the reply to this with equals, so any extra text counts as failure;
     * Connector has already trimmed surrounding whitespace.
     */
    private static final String RESULT_OK = "OK";
    
    /**
     * Holds the retry count, timeout and broadcast flag. The setters below only forward to it, and
     * its range checks throw IllegalArgumentException.
     */
    private final Connector conn;
    private final Logger log;
    
    public Api(SerialPort sp, Logger log) {
        this.conn = new Connector(sp, log);
        this.log  = log;
    }
    
    public void open() throws IOException {
        conn.open();
    }
    
    public void close() {
        try {
            conn.close();
        } catch(IOException ex) { }
    }

    /**
     * Connector accepts 0 to 10; with 0 the request loop never runs and every request ends in a
     * bare IOException.
     */
    public void setAttempts(int attempts) {
        conn.setAttempts(attempts);
    }
    
    public void setBroadcast(boolean broadcast) {
        conn.setBroadcast(broadcast);
    }

    /**
     * Connector accepts 0 to 10000 and starts at 1000; the value is applied to the port at the
     * start of each request.
     */
    public void setTimeout(int defaultTimeout) {
        conn.setTimeout(defaultTimeout);
    }
    
    /**
     * возвращает название модели
     * @return название модели
     * @throws IOException 
     */
    public String getName() throws IOException {
        log.debug("Execute command 'name?'");
        // Unlike sn?, the reply is returned as is, with no prefix check or stripping.
        String result = conn.sendRequest("name?");
        log.debug("    Result: " + result);
        return result;
    }
    
    /**
     * возвращает маску опрашиваемых состояний входов
     * @return маска входов
     * @throws IOControllerException 
     */
    public int inputsInfo() throws IOControllerException {
        try {
            return executeInfoCommand("inputs");
        } catch(IOException ex) {
            throw new IOControllerException(ex);
        }
    }
    
    /**
     * возвращает маску опрашиваемых состояний выходов
     * @return бит-маска выходов
     * @throws IOControllerException 
     */
    public int outputsInfo() throws IOControllerException {
        try {
            log.debug("Execute command 'outputs?'");
            int result = executeInfoCommand("outputs");
            log.debug("    Result: " + Integer.toBinaryString(result));
            return result;
        } catch(IOException ex) {
            throw new IOControllerException(ex);
        }
    }

    /**
     * управление линиями выходов.
     * @param state true - все ВКЛ, false - все ВЫКЛ
     * @throws IOControllerException 
     */
    public void outs(boolean state) throws IOControllerException {
        log.debug("Execute command 'outs?', state=" + state);
        try {
            // Twenty characters, one per output line, set all on or all off in a single command.
            String result = conn.sendRequest("outs=" + (state ? "11111111111111111111" : "00000000000000000000"));
            log.debug("    Result: " + result);
            if(!result.equals(RESULT_OK)) {
                throw new IOControllerException("Error executing the command");
            }
        } catch(IOException ex) {
            throw new IOControllerException(ex);
        }
    }
    
    public void outNN(int line, boolean state) throws IOControllerException {
        try {
            log.debug("Execute command 'outNN?', line=" + line + ", state=" + state);
            String result = conn.sendRequest("out" + String.format("%02d", line) + '=' + ((state) ? "1" : "0"));
            log.debug("    Result: " + result);
            if(!result.equals(RESULT_OK)) {
                throw new IOControllerException("Error executing the command");
            }
        } catch(IOException ex) {
            throw new IOControllerException(ex);
        }
    }
    
    public void autodetectin(boolean state) throws IOControllerException {
        try {
            log.debug("Execute command 'autodetectin?', state=" + state);
            // Sends exactly the literal shown for each state. The Connector broadcast flag is not
            // changed here and must be set separately with setBroadcast.
            String result = conn.sendRequest("autodetectin_" + ((state) ? "on" : "of"));
            log.debug("    Result: " + result);
            if(!result.equals(RESULT_OK)) {
                throw new IOControllerException("Error executing the command");
            }
        } catch(IOException ex) {
            throw new IOControllerException(ex);
        }
    }
    
    private int executeInfoCommand(String command) throws IOException {
        // For "inputs" this sends "inputs?" and requires a reply starting with "inputs="; any
        // other reply becomes an IOException that the public callers wrap.
        String sendRequest = conn.sendRequest(command + "?");
        if(!sendRequest.startsWith(command + "=")) {
            throw new IOException("Wrong response: " + sendRequest);
        }
        // Skips the command name and its '=' so only the 0/1 characters remain.
        return createBitMap(sendRequest.substring(command.length() + 1));
    }

    /**
     * Character i sets bit i, so the leftmost character is bit 0. For example, "101" gives 1 | 4 =
     * 5. Any character other than '1' leaves its bit clear.
     */
    private int createBitMap(String strBitmap) {
        int result = 0;
        for(int i=0; i < strBitmap.length(); i++) {
            if(strBitmap.charAt(i) == '1') {
                result |= (1 << i);
            }
        }
        return result;
    }

    public String getSerialNumber() throws IOControllerException {
        try {
            log.debug("Execute command 'sn?'");
            String result = conn.sendRequest("sn?");
            log.debug("    Result: " + result);
            // Strips the "sn=" prefix when it is present; otherwise the whole reply is returned.
            if(!result.startsWith("sn=")) {
                return result;
            } else {
                return result.substring(3);
            }
        } catch(IOException ex) { }
        // Reached only when the request threw. The caller gets null instead of an exception, so
        // Driver.init may store a null serial.
        return null;
    }
    
}
