/*
 * Immutable result of the self-check command: the unsigned fault byte and an extra value that is
 * null unless the reply carried a second byte. Its getters are private, so toString is the only
 * outside view.
 */
package ru.torteza.hdw.proto.cctalk.acceptor;

public final class SelfCheckState {
    private final int faultCode;
    private final Integer extraInfo;

    public SelfCheckState(int faultCode, Integer extraInfo) {
        this.faultCode = faultCode;
        this.extraInfo = extraInfo;
    }

    private Integer getExtraInfo() {
        return extraInfo;
    }

    private int getFaultCode() {
        return faultCode;
    }

    @Override
    public String toString() {
        return "SelfCheckState{" +
               "faultCode=" + faultCode +
               ", extraInfo=" + extraInfo +
               '}';
    }
}
