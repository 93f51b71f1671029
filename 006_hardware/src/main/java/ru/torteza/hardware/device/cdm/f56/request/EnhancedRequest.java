/*
 * Writes a frame whose header always includes dh2, followed by rsv and dh3 as two bytes, then the
 * subclass data region and 0x1C. Unlike the basic form, bit 6 of dh0 is not checked.
 */
package ru.torteza.hardware.device.cdm.f56.request;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;
import ru.torteza.io.util.ByteUtils;

public abstract class EnhancedRequest extends Request {

    private final int dh3;
    private int rsv;

    public EnhancedRequest(int dh0, int dh1, int dh2,int dh3) {
        super(dh0, dh1, dh2);
        this.dh3 = dh3;
    }

    @Override
    public final void sendTo(ByteOperator op) throws IOException {
        op.operate(ByteUtils.toByte(dh0));
        op.operate(ByteUtils.toByte(dh1));
        op.operate(ByteUtils.toByte(dh2));
        op.operate(ByteUtils.toByte(rsv));
        // dh3 goes out first as itself and then shifted right by 8, so its low part comes before
        // its high part.
        op.operate(ByteUtils.toByte(dh3));
        op.operate(ByteUtils.toByte(dh3>>8));
        sendDataRegion(op);
        op.operate(ByteUtils.toByte(0x1C));
    }

    public int getDh3() {
        return dh3;
    }
}
