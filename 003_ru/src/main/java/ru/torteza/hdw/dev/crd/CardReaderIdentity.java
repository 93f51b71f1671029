/*
 * Gives a card reader's name.
 */
package ru.torteza.hdw.dev.crd;

public interface CardReaderIdentity {
 String getName();
}
