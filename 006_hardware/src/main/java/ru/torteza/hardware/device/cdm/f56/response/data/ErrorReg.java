/*
 * Wraps a raw error register value and answers which flag bits are set and which box number bits
 * 16-17 hold.
 */
package ru.torteza.hardware.device.cdm.f56.response.data;

/**
 * Содержит информация о данных ошибки
 */
public class ErrorReg {
    //error facts
    public final static int EQPNR = 0x1<<0;
    public final static int JAMER = 0x1<<1;
    public final static int CNTNC = 0x1<<2;
    public final static int HRDTR = 0x1<<3;
    public final static int INCND = 0x1<<4;
    public final static int NMASP = 0x1<<5;
    public final static int MDIVP = 0x1<<6;
    public final static int CPERR = 0x1<<7;
    public final static int CCNTR = 0x1<<8;
    public final static int RBXOV = 0x1<<10;
    public final static int FRSRD = 0x1<<11;
    public final static int SHTTR = 0x1<<12;
    public final static int SNSRA = 0x1<<13;
    public final static int MHDTR = 0x1<<14;
    public final static int PULER = 0x1<<15;

    /**
     * Bits 16 and 17 are not flags here; getAbnormalBox reads them as a two-bit number.
     */
    public final static int OTRBL = 0x1<<18;
    public final static int CLSBL = 0x1<<19;
    public final static int THKBL = 0x1<<20;
    public final static int SHTBL = 0x1<<22;
    public final static int LNGBL = 0x1<<23;

    private final int register;


    public ErrorReg(int regCode) {
        this.register = regCode;
    }

    /**Возвращает флаг указанного типа*/
    public boolean hasFlag(int flag) {
        // Any overlap counts, so several flags ORed together return true if at least one is set;
        // e.g. hasFlag(JAMER | CNTNC) with register 0x4 gives true.
        return (register & flag) != 0;
    }

    /***
     * Возвращает номер блока счет, причиной которого явилась ошибка
     * @return номер блока (биты 16-17 регистра)
     */
    public int getAbnormalBox() {
        // Masks bits 16-17 and shifts them down, giving 0..3; e.g. register 0x20002 yields 2, and
        // the JAMER bit in it is ignored.
        return (register & (0x3<<16)) >> 16;
    }

}
