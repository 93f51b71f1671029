/*
 * Declares an empty final class with no fields or methods.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public final class CcTalkCommands {

}
