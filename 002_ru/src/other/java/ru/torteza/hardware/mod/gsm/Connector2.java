/*
 * Variant of the AT exchange that returns a parsed AtCommandResult instead of raw lines. Lines are
 * read through StopStorageEx with the CR LF and "> " stop sequences. Echo and empty lines are
 * skipped, lines starting with "^" go to extra data, and the rest are collected until a terminal
 * result line. getResult turns that line into a Modem.ResultCode, and errors surface as
 * IOException.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.io.StopStorageEx;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class Connector2 {

    /**
     * Stop sequences handed to StopStorageEx, filled once when the class loads.
     */
    private static final List<byte[]> STOPS = new LinkedList<>();

    static {
        STOPS.add("\r\n".getBytes());
        STOPS.add("> ".getBytes());
    }

    private static final char CR = 0x0D;
    private static final char LF = 0x0A;
    private static final byte CTRL_Z = 0x1A;

    private final SerialPort port;
    private final Logger log;

    public Connector2(SerialPort port, Logger log) {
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

    public AtCommandResult send(String cmd, int timeout) throws IOException {
        return send(cmd, CR, timeout, true);
    }

    public AtCommandResult send(String cmd, int timeout, boolean getAnswer) throws IOException {
        return send(cmd, CR, timeout, getAnswer);
    }

    /**
     * Lowercases the command, appends end, flushes both directions and writes with the platform
     * default encoding; it returns null when no answer is wanted.
     */
    public AtCommandResult send(String cmd, char end, int timeout, boolean getAnswer) throws IOException {
        List<String> data = new LinkedList<>();
        List<String> extData = new LinkedList<>();
        try {
            String lcCmd = cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;

            log.debug(">>" + lcCmd);
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd1.getBytes());
            Thread.sleep(40);
            if (!getAnswer) {
                return null;
            }
            String line;
            // readLine returns a string or throws, so the loop leaves only by break after a result
            // line was added, which keeps data non-empty for getResult.
            while ((line = readLine(256)) != null) {
                if (lcCmd.equals(line) || line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("^")) {
                    extData.add(line);
                    continue;
                }
                data.add(line);
                if (isResult(line))
                    break;
            }
            log.debug("<<" + data);
            Thread.sleep(20);
            return getResult(cmd, data, extData);
        } 
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } 
    }

    /**
     * Removes the last line as the result code, so the stored data holds only the lines before it,
     * and records the command as passed, not lowercased. For example, a final "+CME ERROR: 10"
     * gives CmeError with code 10. send calls this only after isResult matched, so one of these
     * branches applies.
     */
    private static AtCommandResult getResult(String atCommand, List<String> data, List<String> extData) {
        String rc = data.remove(data.size() - 1);
        if ("OK".equals(rc))
            return new AtCommandResult(atCommand, Modem.ResultCode.Ok, data, extData);
        if ("ERROR".equals(rc))
            return new AtCommandResult(atCommand, Modem.ResultCode.Error, data, extData);
        if ("NO CARRIER".equals(rc))
            return new AtCommandResult(atCommand, Modem.ResultCode.NoCarrier, data, extData);
        if ("BUSY".equals(rc))
            return new AtCommandResult(atCommand, Modem.ResultCode.Busy, data, extData);
        if ("NO DIALTONE".equals(rc))
            return new AtCommandResult(atCommand, Modem.ResultCode.NoDialtone, data, extData);
        if (rc.startsWith("+CME ERROR: "))
            return new AtCommandResult(atCommand, Modem.ResultCode.CmeError, 
                    Integer.parseInt(rc.substring("+CME ERROR: ".length())),
                    data, extData);
        return null;
    }

    private static boolean isResult(String line) {
        return line.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE|\\+CME ERROR: \\d+)");
           // CME ERROR: <err>
    }

    /**
     * send always passes 256 as deep.
     */
    private synchronized String readLine(int deep) throws IOException {
        return new String(port.read(new StopStorageEx(STOPS, deep))).trim();
    }

}
