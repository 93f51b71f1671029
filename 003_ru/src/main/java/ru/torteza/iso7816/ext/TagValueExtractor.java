package ru.torteza.iso7816.ext;

/**
 * Brings the value of a tag to the length the data element needs (padding or cutting it as the
 * element's format requires).
 */
public interface TagValueExtractor {

    byte[] getValue(byte[] value, int len);
}
