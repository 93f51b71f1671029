/*
 * Base for outgoing commands: holds the header values dh0 to dh2 and splits output into sendTo,
 * which writes the whole frame, and sendDataRegion, which writes the bytes between header and
 * terminator.
 */
package ru.torteza.hardware.device.cdm.f56.request;

import java.io.IOException;

import ru.torteza.hardware.device.cdm.f56.connector.ByteOperator;

public abstract class Request {

    protected int dh0;
    protected int dh1;
    protected int dh2;

    /**
     * Same value the subclasses write literally as the last byte of every frame.
     */
    protected static final int fs = 0x1C;

    public Request(int dh0, int dh1, int dh2) {
        this.dh0 = dh0;
        this.dh1 = dh1;
        this.dh2 = dh2;
    }

    public int getDh0(){
        return dh0;
    }

    public int getDh1(){
        return dh1;
    }

    public int getDh2(){
        return dh2;
    }

    public abstract void sendTo(ByteOperator op) throws IOException;

    protected abstract void sendDataRegion(ByteOperator op) throws IOException;

}
