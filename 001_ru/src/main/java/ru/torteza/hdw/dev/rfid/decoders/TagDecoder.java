package ru.torteza.hdw.dev.rfid.decoders;

/**
 * Turns the bytes an RFID reader sends for a tag into the tag's identifier.
 */
public interface TagDecoder {

    String decode(byte[] input);
}
