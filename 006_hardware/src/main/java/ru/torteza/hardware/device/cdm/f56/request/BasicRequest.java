/*
 * Writes a request frame: dh0 and dh1, then dh2 only when bit 6 (0x40) of dh0 is set, then the
 * subclass data region, then 0x1C. The two constructors throw if bit 6 of dh0 disagrees with
 * whether a dh2 was given.
 */
package ru.torteza.hardware.device.cdm.f56.request;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.io.util.ByteUtils;

public abstract class BasicRequest extends Request {

    public BasicRequest(int dh0, int dh1) {
        super(dh0, dh1, -1);
        if ((dh0 & 0x40) != 0)throw new IllegalArgumentException("dh2 miss, but dh0<bit 6>=1");
    }

    public BasicRequest(int dh0, int dh1, int dh2) {
        super(dh0, dh1, dh2);
        if ((dh0 & 0x40) == 0)throw new IllegalArgumentException("dh2 present, but dh0<bit 6>=0");
    }

    @Override
    public final void sendTo(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(dh0));
        op.operate(ByteUtils.toByte(dh1));
        if ((dh0 & 0x40) != 0)op.operate(ByteUtils.toByte(dh2));
        sendDataRegion(op);
        op.operate(ByteUtils.toByte(0x1C));
    }
}
