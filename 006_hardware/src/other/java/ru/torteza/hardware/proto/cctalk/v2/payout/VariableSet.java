/*
 * Immutable set of six hopper settings and readings, filled by HopperApi.requestVariableSet from
 * reply bytes 0 to 5 in constructor order. Only currentLimit, motorStopDelay and payoutTimeout
 * have counterparts in HopperApi.modifyVarialbeSet; the other three can only be read here.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

public class VariableSet {

    private final int currentLimit;
    private final int motorStopDelay;
    private final int payoutTimeout;
    private final int maximumCurrentMeasured;
    private final int supplyVoltage;
    private final int connectorAddress;

    /**
     * Each value is what ByteUtils.toByte produced from one reply byte. No range check or unit
     * scaling is applied.
     */
    public VariableSet(int currentLimit, int motorStopDelay, int payoutTimeout, int maximumCurrentMeasured, int supplyVoltage, int connectorAddress) {
        this.currentLimit = currentLimit;
        this.motorStopDelay = motorStopDelay;
        this.payoutTimeout = payoutTimeout;
        this.maximumCurrentMeasured = maximumCurrentMeasured;
        this.supplyVoltage = supplyVoltage;
        this.connectorAddress = connectorAddress;
    }

    public int getConnectorAddress() {
        return connectorAddress;
    }

    public int getCurrentLimit() {
        return currentLimit;
    }

    public int getMaximumCurrentMeasured() {
        return maximumCurrentMeasured;
    }

    public int getMotorStopDelay() {
        return motorStopDelay;
    }

    public int getPayoutTimeout() {
        return payoutTimeout;
    }

    public int getSupplyVoltage() {
        return supplyVoltage;
    }

    @Override
    public String toString() {
        return "VariableSet{" + "currentLimit=" + currentLimit + ", motorStopDelay=" + motorStopDelay + ", payoutTimeout=" + payoutTimeout + ", maximumCurrentMeasured=" + maximumCurrentMeasured + ", supplyVoltage=" + supplyVoltage + ", connectorAddress=" + connectorAddress + '}';
    }

}
