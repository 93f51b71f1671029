/*
 * Reports a configured model without touching the device; a null or empty model yields the unknown
 * placeholder, so ModelDetector moves on.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

public class ForceDetector implements Detector
{
    private final String model;

    public ForceDetector(String model)
    {
        this.model = model;
    }

    @Override
    public ModelInfo detect()
    {
        if(model!=null&&!model.isEmpty())
        {
            return new ModelInfo(model, ModelInfo.State.UNKNOWN, "unknown");
        }
        return new ModelInfo("unknown", ModelInfo.State.UNKNOWN, "unknown");
    }

    @Override
    public int getPriority()
    {
        return 0;
    }
}
