/*
 * Holds four private static int values that nothing in this class reads.
 */
package ru.torteza.hardware.proto.cctalk.v2;

public final class CcTalkConstants {

  private static int VALUE_3 = 3;

  private static int VALUE_64 = 0x40;

  private static int VALUE_2 = 2;

  private static int VALUE_85 = 85;


}
