package ru.torteza.hdw.dev.epp;

/**
 * Режим расчёта MAC пин-падом
 */
public enum MacMode {
    X9_9,
    X9_19,
    ISO_9797Alg1
}
