/*
 * Sends AT commands over a serial port and turns the modem's line-based reply into an
 * AtCommandResult. Each send flushes the port and writes the lowercased command plus a terminator.
 * It then reads trimmed lines until a final result code arrives, skipping the echo and blank lines
 * and putting lines that begin with '^' into the extra list. getResult takes the last data line as
 * the result code.
 */
package ru.torteza.hardware.mod.gsm.driver;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.io.StopStorageEx;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class Connector2 {
    /**
     * Stop sequences handed to every read: a CRLF line end and the '> ' prompt, which has no line
     * end after it.
     */
    private static final List<byte[]> STOPS;
    private static final char CR = 0x0D;
    private static final char LF = 0x0A;
    private static final byte CTRL_Z = 0x1A;

    static {
        STOPS = new LinkedList<>();
        STOPS.add("\r\n".getBytes());
        STOPS.add("> ".getBytes());
    }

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

    public AtCommandResult send(String cmd, char end, int timeout, boolean getAnswer) throws IOException {
        List<String> data = new LinkedList<>();
        List<String> extData = new LinkedList<>();
        try {
            String lcCmd = cmd.toLowerCase(Locale.US);
            String cmd1 = lcCmd + end;
            log.debug(">>" + lcCmd);
            // Dropping pending input first keeps leftover lines from an earlier command out of
            // this reply.
            port.flush(Flush.RxTx);
            port.setTimeout(timeout);
            port.write(cmd1.getBytes());
            Thread.sleep(40);
            // Without getAnswer nothing is read and null is returned; the unread reply is
            // discarded by the next send's flush.
            if (!getAnswer) {
                return null;
            }

            String line;
            while ((line = readLine(256)) != null) {
                if (lcCmd.equals(line) || line.isEmpty()) { //Modem returns entered command
                    continue;
                }
                if (line.startsWith("^")) {
                    extData.add(line);
                } else {
                    data.add(line);
                    if (isResult(line)) {
                        break;
                    }
                }
            }

            log.debug("<<" + data);
            Thread.sleep(20);
            return getResult(cmd, data, extData);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    private static AtCommandResult getResult(String atCommand, List<String> data, List<String> extData) {
        // The last stored line is the result code: '+CME ERROR: 10' gives CmeError with code 10
        // and the other lines as data, while a line matching no branch gives null.
        String rc = data.remove(data.size() - 1);
        if ("OK".equals(rc)) {
            return new AtCommandResult(atCommand, Modem.ResultCode.Ok, data, extData);
        } else if ("ERROR".equals(rc)) {
            return new AtCommandResult(atCommand, Modem.ResultCode.Error, data, extData);
        } else if ("NO CARRIER".equals(rc)) {
            return new AtCommandResult(atCommand, Modem.ResultCode.NoCarrier, data, extData);
        } else if ("BUSY".equals(rc)) {
            return new AtCommandResult(atCommand, Modem.ResultCode.Busy, data, extData);
        } else if ("NO DIALTONE".equals(rc)) {
            return new AtCommandResult(atCommand, Modem.ResultCode.NoDialtone, data, extData);
        } else if (rc.startsWith("+CME ERROR: ")) {
            return new AtCommandResult(atCommand, Modem.ResultCode.CmeError, Integer.parseInt(rc.substring("+CME ERROR: ".length())), data, extData);
        } else {
            return null;
        }
    }

    private static boolean isResult(String line) {
        // The whole line must match, so 'OK' ends a reply but 'OK 1' does not.
        return line.matches("(OK|ERROR|NO CARRIER|BUSY|NO DIALTONE|\\+CME ERROR: \\d+)");
    }

    private synchronized String readLine(int deep) throws IOException {
        // trim drops surrounding whitespace such as a trailing CRLF, so the echo and result-code
        // comparisons see bare text.
        return new String(port.read(new StopStorageEx(STOPS, deep))).trim();
    }
}
