/*
 * Immutable result of a self-check request: a fault code and an optional extra byte. CoinAcceptor
 * passes null for extraInfo when the reply carried a single byte, and toString then prints
 * extraInfo=null.
 */
package ru.torteza.hardware.proto.cctalk.v2.coin;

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
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SelfCheckState{");
    sb.append("faultCode=").append(faultCode);
    sb.append(", extraInfo=").append(extraInfo);
    sb.append('}');
    return sb.toString();
  }
}
