/*
 * Declares an empty final class with no fields or methods.
 */
package ru.torteza.hdw.proto.cctalk;

public final class CcTalkPlaceholder {
}
