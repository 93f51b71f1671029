/*
 * Sends AT commands through a Connector2 and wraps each reply in a ModemResult, attaching parsed
 * data only when the reply code is Ok. Simple queries take the first reply line as a string or a
 * long. Signal level and activity instead parse a single prefixed line of comma-separated
 * integers. Every command shares one timeout, and open and close pass straight to the connector.
 */
package ru.torteza.hardware.mod.gsm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Basic modem API
 *
 */

class GenericModemApi2 {

    private static final int TIMEOUT = 2000;

    private Logger log;
    private Connector2 connector;

    /**
     * Rejects a null port or logger before creating the connector on that port.
     */
    public GenericModemApi2(SerialPort port, Logger log) {
        if(port == null) {
            throw new NullPointerException("SerialPort is null");
        }

        if(log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.log = log;
        this.connector = new Connector2(port, log);
    }

    public void open() throws IOException {
        connector.open();
    }

    public void close() {
        connector.close();
    }

    public ModemResult<String> getVendor() throws IOException {
        return getStringResult("AT+CGMI");
    }

    public ModemResult<String> getModel() throws IOException {
        return getStringResult("AT+CGMM");
    }

    public ModemResult<String> getFirmware() throws IOException {
        return getStringResult("AT+CGMR");
    }

    public ModemResult<Long> getImei() throws IOException {
        return getLongResult("AT+CGSN");
    }

    public ModemResult<Long> getImsi() throws IOException {
        return getLongResult("AT+CIMI");
    }

    public ModemResult reset() throws IOException {
        return getVoidResult("ATZ");
    }

    public ModemResult setTextMode() throws IOException {
        return getVoidResult(connector.send("+++", TIMEOUT, false));
    }

    public ModemResult cancel() throws IOException {
        return getVoidResult("ATH");
    }

    public ModemResult<String> getRegistration() throws IOException {
        return getStringResult("AT+CREG?");
    }

    /**
     * Parses a reply such as "+CSQ: 23,99" into [23, 99] and builds SignalLevel(23, 99); a reply
     * with fewer than two values throws IndexOutOfBoundsException.
     */
    public ModemResult<SignalLevel> getSignalLevel() throws IOException {

        AtCommandResult acr = connector.send("AT+CSQ", TIMEOUT);

        if(acr.getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<>(acr);
        }

        List<Integer> values = getResult(acr.getData(), "+CSQ: ");

        return new ModemResult<>(acr, new SignalLevel(values.get(0), values.get(1)));
    }

    public ModemResult<Modem.ActivityStatus> getActivity() throws IOException {
        AtCommandResult acr = connector.send("AT+CPAS", TIMEOUT);

        if(acr.getCode() != Modem.ResultCode.Ok) {
            return new ModemResult<>(acr);
        }

        // The parsed number is used as an ordinal of Modem.ActivityStatus, so "+CPAS: 3" gives
        // Ringing and a value above 5 throws ArrayIndexOutOfBoundsException.
        int idx = getIntResult(acr.getData(), "+CPAS: ");

        return new ModemResult<>(acr, Modem.ActivityStatus.values()[idx]);
    }

    public ModemResult testCommand(String cmd) throws IOException {
        return getVoidResult(cmd);
    }

    /**
     * Accepts exactly one reply line that starts with the prefix. It strips the prefix and
     * surrounding spaces, then parses each comma-separated piece. A piece with a leading space
     * such as " 99", or a non-numeric piece, throws NumberFormatException rather than IOException.
     */
    private static List<Integer> getResult(List<String> data, String prefix) throws IOException {
        if(data.size() != 1) {
            throw new IOException("Wrong answer format, 1 line was expected, but received: " + data);
        }

        String value = data.get(0);
        if(!value.startsWith(prefix)) {
            throw new IOException("Data " + value + " does not start with " + prefix);
        }

        value = value.substring(prefix.length()).trim();

        List<Integer> res = new LinkedList<>();
        for(String s : value.split(",")) {
            res.add(Integer.parseInt(s));
        }

        return res;
    }

    /**
     * Returns only the first value of the parsed list.
     */
    private static int getIntResult(List<String> data, String prefix) throws IOException {
        List<Integer> res = getResult(data, prefix);
        if(res.isEmpty()) {
            throw new IOException("Wrong answer size");
        }

        return res.get(0);

    }

    /**
     * Only the first reply line is kept; other lines are dropped.
     */
    private static ModemResult<String> getStringResult(AtCommandResult acr) {
        if(acr.getCode() == Modem.ResultCode.Ok) {
            return new ModemResult<>(acr, acr.getData().get(0));
        } else {
            return new ModemResult<>(acr);
        }
    }

    private ModemResult<String> getStringResult(String cmd) throws IOException {
        return getStringResult(connector.send(cmd, TIMEOUT));
    }

    /**
     * A first line that is not a plain decimal number throws NumberFormatException from
     * Long.parseLong.
     */
    private static ModemResult<Long> getLongResult(AtCommandResult acr) {
        if(acr.getCode() == Modem.ResultCode.Ok) {
            return new ModemResult<>(acr, Long.parseLong(acr.getData().get(0)));
        } else {
            return new ModemResult<>(acr);
        }
    }

    private ModemResult<Long> getLongResult(String cmd) throws IOException {
        return getLongResult(connector.send(cmd, TIMEOUT));
    }

    /**
     * Carries only the command outcome, with no data.
     */
    private static ModemResult getVoidResult(AtCommandResult mr) {
        return new ModemResult<>(mr);
    }

    private ModemResult getVoidResult(String cmd) throws IOException {
        return getVoidResult(connector.send(cmd, TIMEOUT));
    }

}
