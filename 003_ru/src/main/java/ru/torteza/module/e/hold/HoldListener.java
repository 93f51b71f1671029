package ru.torteza.module.e.hold;

import ru.torteza.app.hold.HoldResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

/**
 * This interface must be implemented if an object wants process result of request hold.
 * @see HoldResponse
 */
public interface HoldListener {
    /**
     * Processes successful hold result.
     * @param restClient Hold information.
     */
    void onHoldResponse(HoldResponse restClient);

    /**
     * Processes failed hold result.
     * @param result Error result, or null if the request failed
     */
    void onHoldResult(HoldResult result);
}
