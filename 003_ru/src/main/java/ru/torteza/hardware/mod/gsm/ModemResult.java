/*
 * Pairs an AtCommandResult with an optional typed value parsed from it; the value is null when the
 * command failed or had nothing to parse. The logging helpers and ensureOk return this, so calls
 * can chain, as in ensureOk().getData().
 */
package ru.torteza.hardware.mod.gsm;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;

final class ModemResult<T> {

    private final AtCommandResult result;
    private final T data;


    /**
     * Used for failed or data-less commands, leaving data null.
     */
    public ModemResult(AtCommandResult result) {
        this(result, null);
    }


    public ModemResult(AtCommandResult result, T data) {
        // result must not be null because every other member dereferences it.
        if (result == null) {
            throw new NullPointerException("AtCommandResult is null");
        }
        this.result = result;
        this.data = data;
    }

    private boolean isOk() {
        return Modem.ResultCode.Ok.equals(result.getCode());
    }

    private ModemResult<T> logDetails(Logger log) {
        // The data part is left out of the line when data is null.
        log.info("cmd=" + result.getAtCommand() + ", res=" + result.getCode() + (data != null ? ", data=" + data : ""));
        return this;
    }

    private ModemResult<T> logSummary(Logger log) {
        log.info(result + ", data=" + data);
        return this;
    }

    private ModemResult<T> ensureOk() throws ModemException {
        // Any code other than Ok throws ModemException naming the code.
        if (!Modem.ResultCode.Ok.equals(result.getCode())) {
            throw new ModemException("Wrong answer code " + result.getCode());
        }
        return this;
    }

    private AtCommandResult getResult() {
        return result;
    }

    private T getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "ModemResult2{" +
                "result=" + result +
                ", data=" + data +
                '}';
    }
}
