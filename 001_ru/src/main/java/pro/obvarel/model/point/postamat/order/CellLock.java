/*
 * Builds the notice that a cell was opened with a PIN code, ready for Gson to write. The fields
 * are final and are set only by the constructor.
 */
package pro.obvarel.model.point.postamat.order;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

import pro.obvarel.util.Preconditions;

/**
 * Tells the server that a cell was opened with a PIN code.
 */
@Keep
public class CellLock {
    @SerializedName("sessionId")
    private final UUID sessionId;
    @SerializedName("pinCodeId")
    private final long pinCodeId;
    @SerializedName("doorId")
    private final int doorId;

    /**
     * All three checks run before any field is assigned: sessionId must pass checkNotNull, and
     * pinCodeId and doorId must pass checkPositive. A failed check therefore leaves no half-built
     * notice.
     */
    public CellLock(UUID sessionId, long pinCodeId, int doorId) {
        Preconditions.checkNotNull(sessionId, "sessionId");
        Preconditions.checkPositive(pinCodeId, "pinCodeId");
        Preconditions.checkPositive(doorId, "doorId");
        this.sessionId = sessionId;
        this.pinCodeId = pinCodeId;
        this.doorId = doorId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public long getPinCodeId() {
        return pinCodeId;
    }

    public int getDoorId() {
        return doorId;
    }

    @Override
    public String toString() {
        return "CellLock(sessionId=" + sessionId + ", pinCodeId=" + pinCodeId + ", doorId=" + doorId + ")";
    }
}
