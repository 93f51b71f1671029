/*
 * Immutable record of one webcam configuration entry: enabled flag, driver type, capture options
 * and optional logical name. WcmSection fills it from XML and writes it back.
 */
package ru.torteza.hdw.dev.webcam;

public class WcmConfiguration {
    private final boolean enable;
    private final String type;
    private final WcmOptions options;
    /**
     * Null when the element had no logical-name attribute, in which case WcmSection.generate omits
     * the attribute.
     */
    private final String logicalName;

    public WcmConfiguration(boolean enable, String type, WcmOptions options, String logicalName) {
        this.enable = enable;
        this.type = type;
        this.options = options;
        this.logicalName = logicalName;
    }

    public WcmOptions getOptions() {
        return options;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getType() {
        return type;
    }

    public String getLogicalName() {
        return logicalName;
    }

    @Override
    public String toString() {
        return "WcmConfiguration{" +
                "enable=" + enable +
                ", type='" + type + '\'' +
                ", options=" + options +
                ", logicalName='" + logicalName + '\'' +
                '}';
    }
}
