package ru.torteza.emv;

/**
 * getAcType returns AAR when the top two bits are 0xC0; getTEXT calls that case RFU.
 */
public enum CardACType {AAC, TC, ARQC, AAR/*actually RFU*/}
