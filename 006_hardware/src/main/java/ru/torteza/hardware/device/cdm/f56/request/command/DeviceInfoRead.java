/*
 * Command with header 0x60/0x0E/0x01 and a one-byte data region that always holds the constant
 * opr, which is 0.
 */
package ru.torteza.hardware.device.cdm.f56.request.command;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.hardware.device.cdm.f56.request.BasicRequest;
import ru.torteza.io.util.ByteUtils;

public class DeviceInfoRead extends BasicRequest {

    private static final int opr = 0;

    public DeviceInfoRead(){
        super(0x60,0x0E,0x01);
    }

    @Override
    protected void sendDataRegion(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(opr));
    }
}
