/*
 * Builds the client's rating of one operation within a session for the server, with final fields
 * that Gson writes under sessionId, operationId and rating.
 */
package pro.obvarel.model.point.postamat.task;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

import pro.obvarel.util.Preconditions;

/**
 * The client's rating (1..5) of an operation, for the server.
 */
@Keep
public class PostamatTask {
    @SerializedName("sessionId")
    private final UUID sessionId;
    @SerializedName("operationId")
    private final long operationId;
    @SerializedName("rating")
    private final int rating;

    /**
     * sessionId must pass checkNotNull and rating must pass checkRange with bounds 1 and 5, both
     * before any field is set; operationId is taken without a check.
     */
    public PostamatTask(UUID sessionId, long operationId, int rating) {
        Preconditions.checkNotNull(sessionId, "sessionId");
        Preconditions.checkRange(rating, 1, 5, "rating");
        this.sessionId = sessionId;
        this.operationId = operationId;
        this.rating = rating;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public long getOperationId() {
        return operationId;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public String toString() {
        return "PostamatTask(sessionId=" + sessionId + ", operationId=" + operationId + ", rating=" + rating + ")";
    }
}
