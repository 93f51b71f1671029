package ru.torteza.locker2.cio20.api;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * The CIO-20 board's text commands, each ended by CR and answered by one CR-ended line:
 * "name?" gives the model, "inputs?" gives "inputs=" and one '0'/'1' per input line, "outNN=1"/"outNN=0"
 * switch output NN and answer "OK", "autodetectin_on"/"autodetectin_of" make the board report its inputs
 * unasked. With broadcast the board reports its inputs unasked, so a reply awaited for another
 * command skips such reports.
 */
public class Cio20Api {
    private static final String RESULT_OK = "OK";
    private static final String INPUTS = "inputs=";

    private final SerialPort port;
    private final boolean broadcast;
    private final Logger log;
    private int attempts = 3;
    private int timeout = 1000;

    public Cio20Api(SerialPort port, boolean broadcast, Logger log) {
        if (port == null) throw new IllegalArgumentException("Port is null");
        this.port = port;
        this.broadcast = broadcast;
        this.log = log;
    }

    public synchronized void open() throws IOException {
        if (!port.isOpen()) port.open();
        expectOk(request("autodetectin_" + (broadcast ? "on" : "of"), RESULT_OK));
    }

    public synchronized boolean isOpen() {
        return port.isOpen();
    }

    public synchronized void close() {
        if (port.isOpen()) port.close();
    }

    public String getName() throws IOException {
        return request("name?", null);
    }

    /**
     * @return the input lines that read '1'
     */
    public Set<Integer> readInputs() throws IOException {
        return parseInputs(request("inputs?", INPUTS));
    }

    public void setOutput(int line, boolean on) throws IOException {
        expectOk(request("out" + String.format("%02d", line) + '=' + (on ? "1" : "0"), RESULT_OK));
    }

    static Set<Integer> parseInputs(String reply) throws IOException {
        if (!reply.startsWith(INPUTS)) throw new IOException("Wrong response: " + reply);
        Set<Integer> result = new TreeSet<>();
        String bits = reply.substring(INPUTS.length());
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') result.add(i);
        }
        return result;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = port.readByte()) != '\r') {
            if (line.length() > 128) throw new IOException("Reply is too long: " + line);
            line.append((char) b);
        }
        return line.toString().trim();
    }

    private static void expectOk(String reply) throws IOException {
        if (!RESULT_OK.equals(reply)) throw new IOException("Error executing the command: " + reply);
    }

    /**
     * Sends the command and returns its reply line; with broadcast, unasked input reports that come
     * before the reply to another command are skipped.
     */
    private synchronized String request(String command, String expected) throws IOException {
        port.setTimeout(timeout);
        IOException failure = new IOException("No attempts for " + command);
        for (int i = 0; i < attempts; i++) {
            try {
                port.flush(Flush.RxTx);
                log.debug("Request: {}", command);
                port.write((command + '\r').getBytes());
                String reply;
                do {
                    reply = readLine();
                    log.debug("    Reply: {}", reply);
                } while (broadcast && !INPUTS.equals(expected) && reply.startsWith(INPUTS));
                return reply;
            } catch (IOException e) {
                log.error("Request {} failed: {}", command, e.getMessage());
                failure = e;
            }
        }
        throw failure;
    }
}
