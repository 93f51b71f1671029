package ru.torteza.hdw.proto.cctalk.cdm;

import ru.torteza.io.ByteUtil;

/**
 * Класс описывает текущее состояние регистров (2 байта) хоппера
 */
public class HopperRegisters {
    /**
     * Bits of register 0, the same ones printHopperRegisters reports as permanent opto block
     * during payout and opto path block during idle.
     */
    public static final int OPTO_BLOCKED_PERMANENTLY = 1 << 5; // 0x20
    public static final int OPTO_BLOCKED_DURING_IDLE = 1 << 3; // 0x08

    private final int model;
    private final byte[] registers;

    /**
     * Конструктор
     * @param model модель
     * @param registers байты для интерпретации
     */
    public HopperRegisters(int model, byte[] registers, int trust_code) {
        // trust_code is not stored. The array is kept as given, and getRegisters returns that same
        // array, so changes on either side are shared.
        this.model = model;
        this.registers = registers;
    }

    /**
     * Модель хоппера
     * @return модель
     */
    public int getModel() {
        return model;
    }

    /**
     * Сырые данные регистров
     * @return байты с состоянием регистров
     */
    public byte[] getRegisters() {
        return registers;
    }

    @Override
    public String toString() {
        return "HopperRegisters{" +
                "model=" + model +
                ", registers=" + ByteUtil.toString(registers) +
                '}';
    }
}
