/*
 * Holds the outcome of one AT command: the command text, its result code, an optional CME error
 * number, the response lines and, as Connector2 fills it, the lines starting with "^" kept apart
 * as extra data.
 */
package ru.torteza.hardware.mod.gsm;

import java.util.List;

class AtCommandResult {

    private final String atCommand;
    private final Modem.ResultCode code;
    private final Integer cmeErrorCode;
    private final List<String> data;
    private final List<String> extraData;

    /**
     * Leaves the CME error code null; only the five-argument constructor sets it.
     */
    public AtCommandResult(String atCommand, Modem.ResultCode code,
            List<String> data, List<String> extraData) {
        this(atCommand, code, null, data, extraData);
    }

    public AtCommandResult(String atCommand, Modem.ResultCode code, Integer cmeError,
            List<String> data, List<String> extraData) {
        this.atCommand = atCommand;
        this.code = code;
        this.cmeErrorCode = cmeError;
        // The lists are stored as given, not copied, and the getters return them as they are.
        this.data = data;
        this.extraData = extraData;
    }

    public String getAtCommand() {
        return atCommand;
    }

    public Modem.ResultCode getCode() {
        return code;
    }
    
    public Integer getCmeErrorCode() {
        return cmeErrorCode;
    }

    public List<String> getData() {
        return data;
    }

    public List<String> getExtraData() {
        return extraData;
    }

    @Override
    public String toString() {
        return "AtCommandResult{" + "atCommand='" + atCommand + '\'' + ", code=" + code + ", cmeErrorCode=" + cmeErrorCode + ", data=" + data + ", extraData=" + extraData + '}';
    }
    
}
