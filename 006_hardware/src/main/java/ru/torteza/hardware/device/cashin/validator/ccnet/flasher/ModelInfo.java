/*
 * Immutable record of a detected validator's model name, state and firmware version; equals and
 * hashCode use all three fields, and any field may be null.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.util.Objects;

public class ModelInfo
{

    public enum State
    {
        AVAILABLE, FAILURE, UNKNOWN
    }

    /**
     * Placeholder for any field that could not be determined; ModelDetector treats a result whose
     * model equals it as no detection.
     */
    public static final String UNKNOWN = "unknown";

    private final String model;
    private final State state;
    private final String firmwareVersion;

    public ModelInfo(String model, State state, String firmwareVersion)
    {
        this.model = model;
        this.state = state;
        this.firmwareVersion = firmwareVersion;
    }

    public String getModel()
    {
        return model;
    }

    public State getState()
    {
        return state;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        // Objects.equals lets two null fields match without throwing.
        if(o == null || getClass() != o.getClass()) return false;
        ModelInfo modelInfo = (ModelInfo) o;
        return Objects.equals(model, modelInfo.model) &&
                state == modelInfo.state &&
                Objects.equals(firmwareVersion, modelInfo.firmwareVersion);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(model, state, firmwareVersion);
    }

    @Override
    public String toString()
    {
        // Gives, for example, ModelInfo{model='gx', state=FAILURE, firmwareVersion='unknown'};
        // null fields print as null.
        final StringBuilder sb = new StringBuilder("ModelInfo{");
        sb.append("model='").append(model).append('\'');
        sb.append(", state=").append(state);
        sb.append(", firmwareVersion='").append(firmwareVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
