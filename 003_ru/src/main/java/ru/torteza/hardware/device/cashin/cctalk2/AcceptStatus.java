/*
 * Holds one acceptor status as an immutable value: an address code, an event type code and a
 * channel number. The constructor stores mainCode as the address and subCode as the event type.
 * equals and hashCode both use all three fields, so equal statuses always hash alike. toString
 * prints the two codes as hex bytes and the channel in decimal.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import static ru.torteza.io.util.ByteUtils.intToHexByte;

public final class AcceptStatus {

    private final int address;
    private final int eventType;
    private final int channelId;
    
    public AcceptStatus(int mainCode, int subCode, int channelId) {
        address = mainCode;
        eventType = subCode;
        this.channelId = channelId;
    }

    private int getAddress() {
        return address;
    }
    
    public int getEventType() {
        return eventType;
    }
    
    public int getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        return "AcceptStatus{" + "address=" + intToHexByte(address) + ", eventType=" + intToHexByte(eventType) + ", channelId=" + channelId + '}';
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 71, e.g. (1, 2, 3): 5 → 356 → 25278 → 1794741.
        int hash = 5;
        hash = 71 * hash + this.address;
        hash = 71 * hash + this.eventType;
        hash = 71 * hash + this.channelId;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AcceptStatus other = (AcceptStatus) obj;
        if (this.address != other.address) {
            return false;
        }
        if (this.eventType != other.eventType) {
            return false;
        }
        if (this.channelId != other.channelId) {
            return false;
        }
        return true;
    }
    
}
