package pro.obvarel.daemon.web.core.carddispenser;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

/**
 * Body of /obvarel/local/card-dispenser/dispense: the client's request id, which the dispense
 * events carry back, and the kind of card (box) to dispense from.
 */
class DispenseRequest {

    @SerializedName("requestId")
    private UUID requestId;
    @SerializedName("boxId")
    private String boxId;

    public UUID getRequestId() {
        return requestId;
    }

    public String getBoxId() {
        return boxId;
    }

    @Override
    public String toString() {
        return "DispenseRequest{requestId=" + requestId + ", boxId='" + boxId + "'}";
    }
}
