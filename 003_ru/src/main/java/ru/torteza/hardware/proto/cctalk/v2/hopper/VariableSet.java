/*
 * Immutable holder for six hopper variables read in one reply by HopperCommands.getVariables, each
 * an unsigned byte 0..255 there. Only the constructor and toString are public, so outside code can
 * see the values only through the text form.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

public final class VariableSet {
    
    /**
     * Set from the last constructor argument, taken from the sixth reply byte.
     */
    private final int connectorAddress;
    /**
     * Motor current limit
     */
    private final int currentLimit;
    /**
     * Delay between motor stop and final credit being detected
     */
    private final int motorStopDelay;
    /**
     * Max time allowed for payout
     */
    private final int payoutTimeout;
    /**
     * Maximum current measured
     */
    private final int maximumCurrentMeasured;
    /**
     * Supply voltage
     */
    private final int supplyVoltage;

    /**
     * Parameter order follows the reply order, not the field declaration order. All six are ints,
     * so swapped arguments would compile and silently mislabel values.
     */
    public VariableSet(int currentLimit, int motorStopDelay, int payoutTimeout, int maximumCurrentMeasured, int supplyVoltage, int connectorAddress) {
        this.currentLimit = currentLimit;
        this.motorStopDelay = motorStopDelay;
        this.payoutTimeout = payoutTimeout;
        this.maximumCurrentMeasured = maximumCurrentMeasured;
        this.supplyVoltage = supplyVoltage;
        this.connectorAddress = connectorAddress;
    }

    private int getConnectorAddress() {
        return connectorAddress;
    }

    private int getCurrentLimit() {
        return currentLimit;
    }

    private int getMaximumCurrentMeasured() {
        return maximumCurrentMeasured;
    }

    private int getMotorStopDelay() {
        return motorStopDelay;
    }

    private int getPayoutTimeout() {
        return payoutTimeout;
    }

    private int getSupplyVoltage() {
        return supplyVoltage;
    }

    @Override
    public final String toString() {
        return "VariableSet{" + "currentLimit=" + currentLimit + ", motorStopDelay=" + motorStopDelay + ", payoutTimeout=" + payoutTimeout + ", maximumCurrentMeasured=" + maximumCurrentMeasured + ", supplyVoltage=" + supplyVoltage + ", connectorAddress=" + connectorAddress + '}';
    }
    
    
}
