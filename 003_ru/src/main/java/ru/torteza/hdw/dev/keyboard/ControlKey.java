package ru.torteza.hdw.dev.keyboard;

/**
 * Управляющие клавиши внешней клавиатуры
 */
public enum ControlKey {
    Dot,
    Key00,
    Enter,
    Cancel,
    Correction
}
