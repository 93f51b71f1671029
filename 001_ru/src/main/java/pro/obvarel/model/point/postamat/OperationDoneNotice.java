/*
 * Builds the notice of which lines of a client operation were handed out, ready for Gson to write
 * under the sessionId, operationId, postOperationId and operationLineIds names. All fields are
 * final and are set once by the constructor.
 */
package pro.obvarel.model.point.postamat;

import java.util.Set;
import java.util.UUID;

import com.google.gson.annotations.SerializedName;

import proguard.annotation.Keep;

import pro.obvarel.util.Preconditions;

/**
 * Tells the server which lines of a client operation were handed out.
 */
@Keep
public class OperationDoneNotice {
    @SerializedName("sessionId")
    private final UUID sessionId;
    @SerializedName("operationId")
    private final long operationId;
    @SerializedName("postOperationId")
    private final long postOperationId;
    @SerializedName("operationLineIds")
    private final Set<Long> operationLineIds;

    /**
     * sessionId and operationLineIds go through Preconditions.checkNotNull before any field is
     * assigned, while the two ids are taken without a check. The set is kept as the caller passed
     * it, so later changes to it show up in the notice.
     */
    public OperationDoneNotice(UUID sessionId, long operationId, long postOperationId, Set<Long> operationLineIds) {
        Preconditions.checkNotNull(sessionId, "sessionId");
        Preconditions.checkNotNull(operationLineIds, "operationLineIds");
        this.sessionId = sessionId;
        this.operationId = operationId;
        this.postOperationId = postOperationId;
        this.operationLineIds = operationLineIds;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public long getOperationId() {
        return operationId;
    }

    public long getPostOperationId() {
        return postOperationId;
    }

    public Set<Long> getOperationLineIds() {
        return operationLineIds;
    }

    @Override
    public String toString() {
        return "OperationDoneNotice(sessionId=" + sessionId + ", operationId=" + operationId
                + ", postOperationId=" + postOperationId + ", operationLineIds=" + operationLineIds + ")";
    }
}
