/*
 * Declares an empty public class in the ccTalk package; it has no members.
 */
package ru.torteza.hdw.proto.cctalk;

public class ChangerApi {
}
