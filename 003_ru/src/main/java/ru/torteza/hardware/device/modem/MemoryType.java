package ru.torteza.hardware.device.modem;

/**
 * SMS storage kind as listed by AT+CPMS: the first group is the read/delete store, the second the
 * write/send store, the third the receive store.
 */
public enum MemoryType {
    RD,
    WS,
    RS
}
