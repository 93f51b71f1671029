/*
 * Holds an immutable self-check result: an int fault code and an optional extra value, exposed
 * through getters and toString.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

public class SelfCheckState {
    private final int faultCode;
    /**
     * Boxed, so it may be null; toString then prints "null".
     */
    private final Integer extraInfo;

    public SelfCheckState(int faultCode, Integer extraInfo) {
        this.faultCode = faultCode;
        this.extraInfo = extraInfo;
    }

    public Integer getExtraInfo() {
        return this.extraInfo;
    }

    public int getFaultCode() {
        return this.faultCode;
    }

    @Override
    public String toString() {
        return "SelfCheckState{faultCode=" + this.faultCode + ", extraInfo=" + this.extraInfo + '}';
    }
}
