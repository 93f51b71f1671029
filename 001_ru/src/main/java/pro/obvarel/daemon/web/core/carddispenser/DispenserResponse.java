package pro.obvarel.daemon.web.core.carddispenser;

import java.util.UUID;

import com.google.gson.annotations.SerializedName;

import ru.torteza.hdw.dev.cvd.machine.DispenserJob;

/**
 * A dispense event pushed to the client: the id of the request it answers, the event and the
 * barcode read from the card (with Issued only).
 */
class DispenserResponse {

    @SerializedName("requestId")
    private final UUID requestId;
    @SerializedName("event")
    private final DispenserJob.Event event;
    @SerializedName("barcode")
    private final String barcode;

    DispenserResponse(UUID requestId, DispenserJob.DispenserEvent event) {
        this.requestId = requestId;
        this.event = event.getEvent();
        this.barcode = event.getBarcode();
    }

    public UUID getRequestId() {
        return requestId;
    }

    public DispenserJob.Event getEvent() {
        return event;
    }

    public String getBarcode() {
        return barcode;
    }
}
