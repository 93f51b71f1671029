/*
 * Two payment kinds, cash and card, each with a fixed numeric code (1 and 2).
 */
package ru.torteza.hardware.device.print.kkm.leokas;

/**
 * Виды оплаты
 *
 */
public enum PaymentTool {
    /** Наличные */
    Cash(1),
    /** Карта */
    Card(2);

    private final int code;

    private PaymentTool(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
