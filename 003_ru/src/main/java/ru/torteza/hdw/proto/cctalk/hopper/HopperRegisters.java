/*
 * Pairs a model number with a raw register byte array and formats both for logging, with the bytes
 * shown as hex through ByteUtil. The array reference is kept as passed, not copied.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

import ru.torteza.io.ByteUtil;

public final class HopperRegisters {
    private final int model;
    private final byte[] registers;

    private static int modelLimit = 0x20;
    private static int registerSize = 0x08;

    private HopperRegisters(int model, byte[] registers) {
        this.model = model;
        this.registers = registers;
    }

    private int getModel(){
        return model;
    }

    private byte[] getRegisters(){
        return registers;
    }
    
    @Override
    public final String toString() {
        return "HopperRegisters{" + "model=" + model + ", registers=" + ByteUtil.toHexString(registers) + '}';
    }


}
