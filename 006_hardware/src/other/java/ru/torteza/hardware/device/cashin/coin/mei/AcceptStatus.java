/*
 * Immutable value for one coin-acceptance event: a code pair and a channel number, compared and
 * hashed over all three fields and printed with the two codes in hex.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import ru.torteza.io.util.ByteUtils;

public class AcceptStatus {

    private final int address;
    private final int eventType;
    private final int channelId;

    /**
     * The first argument is kept as address and the second as eventType; Driver reads eventType to
     * decide whether a coin was taken in.
     */
    public AcceptStatus (int mainCode, int subCode, int channelId) {
        this.address = mainCode;
        this.eventType = subCode;
        this.channelId = channelId;
    }

    public int getAddress () {
        return address;
    }

    public int getEventType () {
        return eventType;
    }

    public int getChannelId () {
        return channelId;
    }

    @Override
    public String toString () {
        return "AcceptStatus{" + "address=" + ByteUtils.toHex (address) + ", eventType=" + ByteUtils.toHex (eventType) + ", channelId=" + channelId + '}';
    }

    @Override
    public int hashCode () {
        int hash = 5;
        // Each field is folded in with multiplier 71 from seed 5, e.g. (1, 2, 3) gives
        // ((5*71+1)*71+2)*71+3 = 1794741.
        hash = 71 * hash + address;
        hash = 71 * hash + eventType;
        hash = 71 * hash + channelId;
        return hash;
    }

    @Override
    public boolean equals (Object obj) {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass () != obj.getClass ())
            return false;
        final AcceptStatus other = (AcceptStatus) obj;
        if(this.address != other.address)
            return false;
        if(this.eventType != other.eventType)
            return false;
        if(this.channelId != other.channelId)
            return false;
        return true;
    }

}
