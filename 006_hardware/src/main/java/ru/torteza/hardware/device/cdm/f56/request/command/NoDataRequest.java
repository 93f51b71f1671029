/*
 * Header-only request: sendDataRegion writes nothing, so a frame is just dh0, dh1 and 0x1C. dh0
 * must have bit 6 clear, or the inherited constructor throws.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.hardware.device.cdm.f56.request.BasicRequest;

public class NoDataRequest extends BasicRequest {

    public NoDataRequest(int dh0, int dh1) {
        super(dh0, dh1);
    }

    @Override
    protected void sendDataRegion(ByteOperator op) throws IOException {
        // these commands carry no data region
    }
}
