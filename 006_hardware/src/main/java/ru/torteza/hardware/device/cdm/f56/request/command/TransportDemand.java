/*
 * Command with header 0x60/0x05/0x01 whose one-byte data region is operationType. That value stays
 * 0 unless setOperationType is called before sendTo.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.hardware.device.cdm.f56.request.BasicRequest;
import ru.torteza.io.util.ByteUtils;

public class TransportDemand extends BasicRequest {

    private int operationType;

    public TransportDemand(){
        super(0x60,0x05,0x01);
    }

    @Override
    protected void sendDataRegion(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(operationType));
    }


    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
