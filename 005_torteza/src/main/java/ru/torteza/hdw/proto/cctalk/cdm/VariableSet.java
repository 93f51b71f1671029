/*
 * Immutable holder for the six values returned by the variable-set request.
 * HopperApi.requestVariableSet fills it from reply bytes 0 to 5 in constructor order: current
 * limit, motor stop delay, payout timeout, maximum current measured, supply voltage and connector
 * address. The values are kept as the numbers taken from the reply, with no unit conversion here.
 */
package ru.torteza.hdw.proto.cctalk.cdm;

public class VariableSet {
    private final int currentLimit;
    private final int motorStopDelay;
    private final int payoutTimeout;
    private final int maximumCurrentMeasured;
    private final int supplyVoltage;
    private final int connectorAddress;

    /**
     * Parameter order must match the reply byte order used by requestVariableSet; swapping two
     * parameters silently swaps the decoded values, because all six are plain ints.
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
