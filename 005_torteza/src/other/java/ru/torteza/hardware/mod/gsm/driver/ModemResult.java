/*
 * Pairs a raw AtCommandResult with the value parsed from it, which stays null when the command
 * failed or has nothing to parse. log, logEx and check return this, so calls can be chained, as in
 * log(...).check().getData().
 */
package ru.torteza.hardware.mod.gsm.driver;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;

public class ModemResult<T> {
    private final AtCommandResult result;
    private final T data;

    public ModemResult(AtCommandResult result) {
        this(result, null);
    }

    public ModemResult(AtCommandResult result, T data) {
        // Rejecting a null result here lets isOk, check and the log methods read its code without
        // null checks.
        if (result == null) {
            throw new NullPointerException("AtCommandResult is null");
        }
        this.result = result;
        this.data = data;
    }

    public boolean isOk() {
        return Modem.ResultCode.Ok.equals(result.getCode());
    }

    public ModemResult<T> log(Logger log) {
        log.info("cmd=" + result.getAtCommand() + ", res=" + result.getCode() + (data != null ? ", data=" + data : ""));
        return this;
    }

    public ModemResult<T> logEx(Logger log) {
        log.info(result + ", data=" + data);
        return this;
    }

    public ModemResult<T> check() throws ModemException {
        // Any code other than Ok, including CmeError, fails the check.
        if (!Modem.ResultCode.Ok.equals(result.getCode())) {
            throw new ModemException("Wrong answer code " + result.getCode());
        }
        return this;
    }

    public AtCommandResult getResult() {
        return result;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ModemResult2{" +
                "result=" + result +
                ", data=" + data +
                '}';
    }
}
