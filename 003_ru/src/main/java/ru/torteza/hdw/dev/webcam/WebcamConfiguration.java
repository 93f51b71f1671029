/*
 * Holds one parsed webcam section: enable flag, driver type, WebcamOptions and a logical name that
 * is null when the element had no logical-name attribute. WebcamConfigSection.read builds it and
 * toElement reads it back when writing the element; all fields are final and set once in the
 * constructor.
 */
package ru.torteza.hdw.dev.webcam;

public final class WebcamConfiguration {

  private final boolean enabled;
  private final String type;
  private final WebcamOptions options;
  private final String logicalName;

  public WebcamConfiguration(boolean enable, String type, WebcamOptions options, String logicalName) {
    this.enabled = enable;
    this.type = type;
    this.options = options;
    this.logicalName = logicalName;
  }

  public final WebcamOptions getOptions() {
    return options;
  }


  public final boolean isEnabled() {
    return enabled;
  }

  public final String getType() {
    return type;
  }


  public final String getLogicalName() {
    return logicalName;
  }


  @Override
  public final String toString() {
    return "WcmConfiguration{"
        + "enable=" + enabled
        + ", type='" + type + '\''
        + ", options=" + options
        + ", logicalName='" + logicalName + '\''
        + '}';
  }

}
