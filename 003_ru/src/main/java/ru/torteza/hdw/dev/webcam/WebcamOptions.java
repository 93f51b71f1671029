/*
 * Holds the capture settings parsed from the webcam section: frame resolution and the always-open
 * and mirror flags, each set once in the constructor.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.Dimension;

public class WebcamOptions {

  private final Dimension resolution;
  private final boolean alwaysOpen;
  private final boolean mirror;

  /**
   * The Dimension is stored as given, so later changes to that object show through getResolution.
   */
  public WebcamOptions(Dimension resolution, boolean alwaysOpen, boolean mirror) {
    this.resolution = resolution;
    this.alwaysOpen = alwaysOpen;
    this.mirror = mirror;
  }


  public final Dimension getResolution() {
    return resolution;
  }

  public final boolean isAlwaysOpen() {
    return alwaysOpen;
  }

  public final boolean isMirror() {
    return mirror;
  }

  @Override
  public String toString() {
    return "WcmOptions{"
        + "resolution=" + resolution
        + ", alwaysOpen=" + alwaysOpen
        + ", mirror=" + mirror
        + '}';
  }

}
