/*
 * Pairs the outcome of one AT command with optional parsed data, and offers checks and logging
 * that return the same object so calls can be chained.
 */
package ru.torteza.hardware.mod.gsm;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.modem.ModemException;

class ModemResult<T> {

    private final AtCommandResult result;
    private final T data;

    public ModemResult(AtCommandResult result) {
        this(result, null);
    }

    public ModemResult(AtCommandResult result, T data) {
        if(result == null) {
            throw new NullPointerException("AtCommandResult is null");
        }

        this.result = result;
        this.data = data;
    }

    public boolean isOk() {
        return Modem.ResultCode.Ok.equals(result.getCode());
    }

    /**
     * Data is appended to the message only when it is not null.
     */
    public ModemResult<T> log(Logger log) {
        log.info("cmd=" + result.getAtCommand() + ", res=" + result.getCode() + (data != null ? ", data=" + data : ""));
        return this;
    }

    public ModemResult<T> logEx(Logger log) {
        log.info(result + ", data=" + data);
        return this;
    }

    /**
     * Throws ModemException for any code other than Ok, turning a failed reply into an exception
     * inside a chain.
     */
    public ModemResult<T> check() throws ModemException {
        if(!Modem.ResultCode.Ok.equals(result.getCode())) {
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
