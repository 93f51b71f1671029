/*
 * Holds a self-check outcome: a fault code and an optional extra byte, which
 * CoinAcceptorApi.performSelfCheck leaves null when the reply is one byte long.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

public class SelfCheckState {
    private final int faultCode;
    private final Integer extraInfo;

    public SelfCheckState(int faultCode, Integer extraInfo) {
        this.faultCode = faultCode;
        this.extraInfo = extraInfo;
    }

    public Integer getExtraInfo() {
        return extraInfo;
    }

    public int getFaultCode() {
        return faultCode;
    }

    @Override
    public String toString() {
        return "SelfCheckState{" + "faultCode=" + faultCode + ", extraInfo=" + extraInfo + '}';
    }
}
