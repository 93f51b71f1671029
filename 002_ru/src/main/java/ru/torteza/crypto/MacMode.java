/*
 * Names the MAC algorithms a caller can request from MacCryptoProvider.mac.
 */
package ru.torteza.crypto;

public enum MacMode {
    ANSI_X9_9,
    ANSI_X9_19,
    ISO_9797Alg1
}
