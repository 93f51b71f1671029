/*
 * Asks the device to identify itself; a named model is reported as AVAILABLE with the trimmed part
 * number as firmware version.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;

public class IdentDetector implements Detector
{

    private final CcnetApi api;
    private final Logger log;

    public IdentDetector(CcnetApi api, Logger log)
    {
        this.api = api;
        this.log = log;
    }

    @Override
    public ModelInfo detect()
    {
        try
        {
            log.info("Try to detect model by identification detector");
            CcnetInfo info = api.identification();
            String model = info.getModel();
            // A null or empty model, or an I/O error, yields the unknown placeholder so
            // ModelDetector tries the next detector.
            if(model != null && !model.isEmpty())
            {
                log.info("Model: " + model);
                return new ModelInfo(info.getModel(), ModelInfo.State.AVAILABLE, info.getPartNumber().trim());
            }
        } catch(IOException ex)
        {
            log.error(ex, ex);
        }
        return new ModelInfo(ModelInfo.UNKNOWN, ModelInfo.State.UNKNOWN, ModelInfo.UNKNOWN);
    }

    @Override
    public int getPriority()
    {
        // Priority 2 runs after the forced and sme probes and before the gx probe.
        return 2;
    }
}
