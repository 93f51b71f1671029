/*
 * Probes for an sme validator in a failure state, first by a poll status pair logged as smartstick
 * failure, then by reopening the port and checking download mode. Either hit returns FAILURE with
 * unknown firmware; otherwise the unknown placeholder.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetStatus;

public class SmeDetector implements Detector
{
    private static final String MODEL = "sme";
    private final CcnetApi api;
    private final Logger log;

    public SmeDetector(CcnetApi api, Logger log)
    {
        this.api = api;
        this.log = log;
    }

    @Override
    public ModelInfo detect()
    {
        //check polling
        try
        {
            log.info("Try to detect model by sme detector");
            CcnetStatus status = api.poll();
            // 0x47 with substatus 0x9B is the matched pair; a poll error falls through to the next
            // check.
            if(status.getStatus() == 0x47 && status.getSubStatus() == 0x9B)
            {
                log.info("Model: " + MODEL + ". State: smartstick failure");
                return new ModelInfo(MODEL, ModelInfo.State.FAILURE, ModelInfo.UNKNOWN);
            }
        } catch(IOException ex)
        {
            log.error(ex, ex);
        }
        try
        {
            //try update mode
            api.close();
            api.open();
            if(api.isDownloadMode())
            {
                log.info("Model: " + MODEL + ". State: update mode");
                return new ModelInfo(MODEL, ModelInfo.State.FAILURE, ModelInfo.UNKNOWN);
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
        // Priority 1 places this after the forced detector and before identification.
        return 1;
    }
}
