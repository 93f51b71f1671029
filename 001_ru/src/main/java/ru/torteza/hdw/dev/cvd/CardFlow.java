/*
 * Holds what one dispenser event moved: the session it belongs to, the dispenser's number, the
 * card type and the per-box flows that listeners use to update counters.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.List;
import java.util.UUID;

public class CardFlow {

    /**
     * May be null, as for operations that belong to no session.
     */
    private final UUID sessionId;
    private final int deviceNumber;
    private final CardType cardType;
    private final List<BoxFlow> boxFlows;

    public CardFlow(UUID sessionId, int deviceNumber, CardType cardType, List<BoxFlow> boxFlows) {
        // Zero is accepted; only negative numbers are rejected.
        if (deviceNumber < 0) throw new IllegalArgumentException("DeviceNumber must be positive");
        if (cardType == null) throw new IllegalArgumentException("Card type is null");
        // At least one box flow is required; the list is kept as given, not copied, so later
        // changes to it show through getBoxFlows.
        if (boxFlows == null || boxFlows.isEmpty()) throw new IllegalArgumentException("Box flows is null or empty");

        this.sessionId = sessionId;
        this.deviceNumber = deviceNumber;
        this.cardType = cardType;
        this.boxFlows = boxFlows;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    public List<BoxFlow> getBoxFlows() {
        return boxFlows;
    }

    @Override
    public String toString() {
        return "CardFlow{" +
                "sessionId=" + sessionId +
                ", deviceNumber=" + deviceNumber +
                ", cardType=" + cardType +
                ", boxFlows=" + boxFlows +
                '}';
    }
}
