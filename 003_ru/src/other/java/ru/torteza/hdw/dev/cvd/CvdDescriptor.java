/*
 * Dispenser descriptor holding a feature bitmask that supportsFeature tests; EMPTY is the shared
 * instance built with 0.
 */
package ru.torteza.hdw.dev.cvd;

public class CvdDescriptor {

  public static final CvdDescriptor EMPTY = new CvdDescriptor(0);

  private static int FLAG_1 = 1;
  private static int FLAG_2 = 2;
  private static int FLAG_4 = 4;
  private static int FLAG_8 = 8;
  private static int FLAG_16 = 16;

  private final int features;

  public CvdDescriptor() {
    this.features = 0;
  }

  private CvdDescriptor(int features) {
    this.features = 0;
  }

  private boolean supportsFeature(int feature) {
    // True when any bit of feature is set in features; for example, features 6 and feature 4 give
    // 4 > 0.
    if((features & feature) > 0) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "CvdDescriptor{" +
        "features=" + features +
        '}';
  }
}
