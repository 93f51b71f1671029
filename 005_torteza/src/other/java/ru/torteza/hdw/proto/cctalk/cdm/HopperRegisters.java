/*
 * Holds a model number and raw register bytes, along with two bit masks, 0x20 and 0x08, which
 * match the register 0 bits that HopperApi's print methods log as opto blocked during payout and
 * during idle.
 */
package ru.torteza.hdw.proto.cctalk.cdm;

import ru.torteza.io.utils.BU;

public class HopperRegisters {
    /** Оптодатчик заблокирован постоянно во время выдачи */
    public static final int OPTO_BLOCKED_PERMANENTLY = 0x20;
    /** Оптодатчик заблокирован в режиме ожидания */
    public static final int OPTO_BLOCKED_DURING_IDLE = 0x08;


    private final int model;
    private final byte[] registers;

    public HopperRegisters(int model, byte[] registers, int status) {
        this.model = model;
        this.registers = registers;
    }

    public int getModel() {
        return model;
    }

    public byte[] getRegisters() {
        // Returns the stored array itself, so changes the caller makes to it are seen by this
        // object and by toString.
        return registers;
    }

    @Override
    public String toString() {
        return "HopperRegisters{" +
                "model=" + model +
                ", registers=" + BU.toString(registers) +
                '}';
    }
}
