/*
 * A mutable holder for two strings and three mode bytes. Only taxationMode and paymentAgentMode
 * have public getters; rnKkt, inn and kktMode can be read from outside only through toString.
 * Three groups of static bit constants live here: FLAG_1 to FLAG_6, FLAG_7 to FLAG_12 and FLAG_13
 * to FLAG_19.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class RegistrationParams {

    /**
     * FLAG_1 to FLAG_6 cover bits 0 to 5, so their largest combination, 0x3F = 63, fits in a
     * positive byte.
     */
    private static int FLAG_1 = 0x01;

    private static int FLAG_2 = 0x02;

    private static int FLAG_3 = 0x4;

    private static int FLAG_4 = 0x8;

    private static int FLAG_5 = 0x10;

    private static int FLAG_6 = 0x20;

    private static int FLAG_7 = 0x01; //bit 0

    private static int FLAG_8 = 0x02; //bit 1

    private static int FLAG_9 = 0x04; //bit 2

    private static int FLAG_10 = 0x08; //bit 3

    private static int FLAG_11 = 0x10; //bit 4

    private static int FLAG_12 = 0x20; //bit 5
    /**
     * This group adds bit 6 (FLAG_19). All seven OR'd together give 0x7F = 127, the largest value
     * a signed byte can hold without turning negative. FLAG_13 | FLAG_19 gives 0x41.
     */
    private static int FLAG_13 = 0x01;
    private static int FLAG_14 = 0x02;  //bit 1
    private static int FLAG_15 = 0x04;  //bit 2
    private static int FLAG_16 = 0x08;  //bit 3
    private static int FLAG_17 = 0x10;  //bit 4
    private static int FLAG_18 = 0x20;  //bit 5
    private static int FLAG_19 = 0x40;  //bit 6

    private String rnKkt;

    private String inn;

    /**
     * All three mode fields are signed bytes, so a combined mask must stay at or below 0x7F to be
     * stored as a positive value.
     */
    private byte kktMode;

    private byte taxationMode;

    private byte paymentAgentMode;

    private String getRnKkt() {
        return rnKkt;
    }

    public final void setRnKkt(String rnKkt) {
        this.rnKkt = rnKkt;
    }

    private String getInn() {
        return inn;
    }

    public final void setInn(String inn) {
        this.inn = inn;
    }

    private byte getKktMode() {
        return kktMode;
    }

    public final void setKktMode(byte kktMode) {
        this.kktMode = kktMode;
    }

    public final byte getTaxationMode() {
        return taxationMode;
    }

    /**
     * The parameter name differs from the field, but it sets taxationMode directly.
     */
    public final void setTaxationMode(byte taxMode) {
        this.taxationMode = taxMode;
    }

    public final byte getPaymentAgentMode() {
        return paymentAgentMode;
    }

    public final void setPaymentAgentMode(byte paymentAgentMode) {
        this.paymentAgentMode = paymentAgentMode;
    }

    @Override
    public final String toString() {
        return "RegistrationParams{" + "rnKkt=" + rnKkt + ", inn=" + inn
            + ", kktMode=" + kktMode + ", taxationMode=" + taxationMode
            + ", paymentAgentMode=" + paymentAgentMode + '}';
    }
}
