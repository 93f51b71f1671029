/*
 * Wraps an AtCommandExecutor with one method per modem query; each sends a fixed AT command and
 * converts the AtCommandResult into a ModemResult. Results come in three shapes: code only, the
 * first response line as a string, or that line parsed as a long. Signal level and activity status
 * instead parse comma-separated integers that follow a "+CSQ: " or "+CPAS: " prefix. The
 * constructor builds the executor, but only reset opens it, so reset must run before any query and
 * close ends use.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.io.serial.SerialPort;

final class GsmAtCommands {

    /**
     * Timeout in milliseconds used by the query helpers and the two parsing methods; escape passes
     * its own literal 2000.
     */
    private static final int timeout = 2000;

    private AtCommandExecutor port;
    private Logger log;

    /**
     * Null port or logger is rejected up front, so the executor is never built from a null
     * argument.
     */
    private GsmAtCommands(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.port = new AtCommandExecutor(port, log);
    }

    private void reset() throws IOException {
        port.open();
    }

    private void close() {
        port.close();
    }

    private ModemResult<String> getManufacturer() throws IOException {
        return queryString("AT+CGMI");
    }

    private ModemResult<String> getModel() throws IOException {
        return queryString("AT+CGMM");
    }

    private ModemResult<String> getFirmwareVersion() throws IOException {
        return queryString("AT+CGMR");
    }

    private ModemResult<Long> getImei() throws IOException {
        return queryLong("AT+CGSN");
    }

    private ModemResult<Long> getImsi() throws IOException {
        return queryLong("AT+CIMI");
    }

    private ModemResult resetModem() throws IOException {
        return queryRaw("ATZ");
    }

    private ModemResult escape() throws IOException {
        // Unlike the other commands, "+++" goes through executeWithEnd with '\r' as the end marker
        // and a final false flag, and only the result code is kept.
        return toResult(port.executeWithEnd("+++", '\r', 2000, false));
    }

    private ModemResult hangUp() throws IOException {
        return queryRaw("ATH");
    }

    private ModemResult<String> getRegistration() throws IOException {
        return queryString("AT+CREG?");
    }

    private ModemResult<SignalLevel> getSignalLevel() throws IOException {
        AtCommandResult result;
        // Any code other than Ok returns the result without data, so parsing runs only on
        // successful answers.
        if ((result = port.execute("AT+CSQ", timeout)).getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<SignalLevel>(result);
        }

        List<Integer> values = parseIntegers(result.getData(), "+CSQ: ");
        // Needs at least two integers: "+CSQ: 17,99" gives rssi 17 and ber 99, while a single
        // value makes get(1) throw IndexOutOfBoundsException.
        return new ModemResult<SignalLevel>(result, new SignalLevel(values.get(0), values.get(1)));
    }

    private ModemResult<Modem.ActivityStatus> getActivityStatus() throws IOException {
        AtCommandResult result;
        if ((result = port.execute("AT+CPAS", timeout)).getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<Modem.ActivityStatus>(result);
        }

        List<Integer> values = parseIntegers(result.getData(), "+CPAS: ");
        if (values.isEmpty()) {
            throw new IOException("Wrong answer size");
        }

        // The first integer indexes Modem.ActivityStatus.values() in declaration order, so "+CPAS:
        // 0" picks the first constant, and an index past the last constant throws
        // ArrayIndexOutOfBoundsException.
        int idx = values.get(0);
        return new ModemResult<Modem.ActivityStatus>(result, Modem.ActivityStatus.values()[idx]);
    }

    private ModemResult sendCommand(String cmd) throws IOException {
        return queryRaw(cmd);
    }

    /**
     * Requires exactly one response line that starts with prefix; the rest is trimmed, split on
     * commas and parsed with Integer.parseInt, so "+CSQ: 17,99" yields [17, 99]. A part that is
     * not a plain number, such as " 99" after a comma and space, throws NumberFormatException,
     * which is not an IOException.
     */
    private static List<Integer> parseIntegers(List<String> data, String prefix) throws IOException {
        if (data.size() != 1) {
            throw new IOException("Wrong answer format, 1 line was expected, but received: " + data);
        }

        String value = data.get(0);
        if (!value.startsWith(prefix)) {
            throw new IOException("Data " + value + " does not start with " + prefix);
        }
        value = value.substring(prefix.length()).trim();
        List<Integer> res = new LinkedList<Integer>();
        for (String part : value.split(",")) {
            res.add(Integer.parseInt(part));
        }
        return res;
    }

    /**
     * Returns only the first value that parseIntegers produced.
     */
    private static int parseFirstInteger(List<String> data, String prefix) throws IOException {
        List<Integer> res = parseIntegers(data, prefix);
        if (res.isEmpty()) {
            throw new IOException("Wrong answer size");
        }
        return res.get(0);
    }

    private static ModemResult<String> toStringResult(AtCommandResult result) {
        if (result.getCode() == Modem.ResultCode.Ok) {
            // On Ok the first data line becomes the value; an Ok answer with no data lines throws
            // IndexOutOfBoundsException.
            return new ModemResult<String>(result, result.getData().get(0));
        }
        return new ModemResult<String>(result);
    }

    private ModemResult<String> queryString(String cmd) throws IOException {
        return toStringResult(port.execute(cmd, timeout));
    }

    private static ModemResult<Long> toLongResult(AtCommandResult result) {
        if (result.getCode() == Modem.ResultCode.Ok) {
            // Same rule as toStringResult, but the line goes through Long.parseLong, so a 15-digit
            // identifier fits where an int would overflow, and a non-numeric line throws
            // NumberFormatException.
            return new ModemResult<Long>(result, Long.parseLong(result.getData().get(0)));
        }
        return new ModemResult<Long>(result);
    }

    private ModemResult<Long> queryLong(String cmd) throws IOException {
        return toLongResult(port.execute(cmd, timeout));
    }

    private static ModemResult toResult(AtCommandResult result) {
        return new ModemResult(result);
    }

    private ModemResult queryRaw(String cmd) throws IOException {
        return toResult(port.execute(cmd, timeout));
    }
}
