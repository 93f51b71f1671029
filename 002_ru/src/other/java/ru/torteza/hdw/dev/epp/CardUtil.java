/*
 * Formats card numbers: checks a PAN of 16 to 18 characters, builds the 16-digit PAN field used in
 * ISO format 0 PIN blocks, masks digits with asterisks for display, and pulls the cardholder name
 * out of track 1 data.
 */
package ru.torteza.hdw.dev.epp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardUtil {

  private static final String MASK12 = "************";
  private static final String MASK6 = "******";

  public static String getPanForIso0(String pan) {
    checkPan(pan);
    // Takes the 12 digits before the last one; for a 16-digit PAN that is substring(3, 15).
    return "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
  }

  public static String getPanForDoc(String pan) {
    checkPan(pan);
    return getMaskByLen(pan.length() - 4) + pan.substring(pan.length() - 4);
  }

  public static String getPan64(String pan) {
    checkPan(pan);
    return pan.substring(0, 6) + getMaskByLen(pan.length() - 10) + pan.substring(pan.length() - 4);
  }
  
  public static String getClient(String track1) {
    if (track1 == null)
      throw new NullPointerException("track1");
    
    // Captures the first text between carets made only of word characters, dots, hyphens and
    // slashes; a name containing a space does not match and yields an empty string.
    Matcher m = Pattern.compile("\\^((\\w|\\.|-|/)+)\\^").matcher(track1);
    if (m.find()) {
      return m.group(1);
    }
    return "";
  }

  private static String getMaskByLen(int len) {
    if (len == 12)
      return MASK12;

    StringBuilder sb =
        new StringBuilder(len > 12 ? MASK12 : MASK6);
    
    while (sb.length() < len)
      sb.append('*');
    return sb.toString();
  }

  private static void checkPan(String pan) {
    if (pan == null)
      throw new NullPointerException("Pan");
    if (pan.length() >= 16 && pan.length() <= 18)
      return;
    throw new IllegalArgumentException("Pan length must be in range [16..18] symbols");
  }

}
