/*
 * Holds a model number and a raw register byte array, and renders them as text with the registers
 * in spaced hex. The constructor is private, so instances can only come from inside this class,
 * and the array is stored as given, not copied.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

import ru.torteza.io.util.ByteUtils;

public final class HopperRegisters {

    private static int registerCount = 32;
    private static int registerSize = 8;
    
    /**
     * Model
     */
    private final int model;
    /**
     * Registers
     */
    private final byte[] registers;

    private HopperRegisters(int model, byte[] registers) {
        this.model = model;
        this.registers = registers;
    }

    private int getModel() {
        return model;
    }

    private byte[] getRegisters() {
        return registers;
    }

    @Override
    public final String toString() {
        return "HopperRegisters{" + "model=" + model + ", registers=" + ByteUtils.bytesToHexSpaced(registers) + '}';
    }
    

}
