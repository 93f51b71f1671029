/*
 * Pairs a model number with raw hopper register bytes. The array is stored and returned as the
 * same reference, so later changes by any holder show through.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

import ru.torteza.io.util.ByteUtils;

public class HopperRegisters {

    /**
     * Both masks match bits that printHopperRegisters reads from register 0: permanent opto block
     * during payout, and opto path blocked during idle.
     */
    public final static int OPTO_BLOCKED_PERMANENTLY = 0X20;
    public final static int OPTO_BLOCKED_DURING_IDLE = 0x08;
    private final int model;
    private final byte[] registers;

    public HopperRegisters(int model, byte[] registers) {
        this.model = model;
        this.registers = registers;
    }

    public int getModel() {
        return model;
    }

    public byte[] getRegisters() {
        return registers;
    }

    @Override
    public String toString() {
        return "HopperRegisters{" + "model=" + model + ", registers=" + ByteUtils.bytesToHexSpaced(registers) + '}';
    }
}
