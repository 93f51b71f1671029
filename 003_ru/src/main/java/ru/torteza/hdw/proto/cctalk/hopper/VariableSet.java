/*
 * Immutable holder of six hopper settings and readings that HopperCommands.readVariableSet fills
 * from reply bytes 0 to 5 in parameter order, each 0..255. The first three correspond to the
 * numeric values HopperCommands.setVariables writes, so a read after a write can be checked
 * against what was sent.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

public final class VariableSet {
    private final int currentLimit;
    private final int motorStopDelay;
    private final int payoutTimeout;
    private final int maximumCurrentMeasured;
    private final int supplyVoltage;
    private final int connectorAddress;

    /**
     * Values are stored as given without range checks. Because all six are plain ints, passing
     * them in a different order would compile and silently mislabel the fields.
     */
    public VariableSet(int currentLimit, int motorStopDelay, int payoutTimeout,
                       int maximumCurrentMeasured, int supplyVoltage, int connectorAddress) {
        this.currentLimit = currentLimit;
        this.motorStopDelay = motorStopDelay;
        this.payoutTimeout = payoutTimeout;
        this.maximumCurrentMeasured = maximumCurrentMeasured;
        this.supplyVoltage = supplyVoltage;
        this.connectorAddress = connectorAddress;
    }

    private int getConnectorAddress(){
        return connectorAddress;
    }

    private int getCurrentLimit(){
        return currentLimit;
    }

    private int getMaximumCurrentMeasured(){
        return maximumCurrentMeasured;
    }

    private int getMotorStopDelay(){
        return motorStopDelay;
    }

    private int getPayoutTimeout(){
        return payoutTimeout;
    }

    private int getSupplyVoltage(){
        return supplyVoltage;
    }
    
    @Override
    public final String toString() {
        return "VariableSet{" + "currentLimit=" + currentLimit + ", motorStopDelay=" + motorStopDelay + ", payoutTimeout=" + payoutTimeout + ", maximumCurrentMeasured=" + maximumCurrentMeasured + ", supplyVoltage=" + supplyVoltage + ", connectorAddress=" + connectorAddress + '}';
    }
}
