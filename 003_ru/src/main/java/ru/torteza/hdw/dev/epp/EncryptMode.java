package ru.torteza.hdw.dev.epp;

/**
 * Режим шифрования DES
 */
public enum EncryptMode {
    Ecb,
    Cbc
}
