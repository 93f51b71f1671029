/*
 * Probes for a gx validator that is not working normally, trying in turn a poll status pair, an
 * answer at 115200 baud, and an identification whose model starts with gx. A hit returns FAILURE
 * with unknown firmware; otherwise the unknown placeholder. The probes reopen the shared CcnetApi
 * port and reset the device.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetStatus;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class GxDetector implements Detector
{

    private static final String MODEL = "gx";
    private final CcnetApi api;
    private final Logger log;

    public GxDetector(CcnetApi api, Logger log)
    {
        this.api = api;
        this.log = log;
    }

    @Override
    public ModelInfo detect()
    {
        //try check model in default mode
        try
        {
            log.info("Try to detect model by gx detector");
            CcnetStatus status = api.poll();
            // Status 0x47 with substatus 0x22 is logged as broken firmware; a poll error just
            // falls through to the next probe.
            if(status.getStatus() == 0x47 && status.getSubStatus() == 0x22)
            {
                log.info("Model: " + MODEL + ". State: broken firmware");
                return new ModelInfo(MODEL, ModelInfo.State.FAILURE, ModelInfo.UNKNOWN);
            }
        } catch(IOException ex)
        {
            log.error(ex, ex);
        }

        try
        {
            //try detect on high baud rate
            if(detectedOnHiSpeed()) return new ModelInfo(MODEL, ModelInfo.State.FAILURE, ModelInfo.UNKNOWN);
            //try detect on low baud rate
            if(detectedOnLowSpeed()) return new ModelInfo(MODEL, ModelInfo.State.FAILURE, ModelInfo.UNKNOWN);
        } catch(IOException ex)
        {
            // Reached only when restoring 9600 baud after the fast probe fails, since the slow
            // probe catches its own errors; the slow probe is then skipped.
            log.error("Can't open port after changing baud rate!", ex);
        }
        return new ModelInfo(ModelInfo.UNKNOWN, ModelInfo.State.UNKNOWN, ModelInfo.UNKNOWN);
    }

    private boolean detectedOnHiSpeed() throws IOException
    {
        try
        {
            log.info("Try to detect model on high speed");
            SerialPort port = api.getPort();
            api.close();
            port.putParams(new SerialParams(115200));
            api.open();
            // Any answer to the block size query at 115200 baud is taken as update mode.
            api.getBlockSize();
            log.info("Model: " + MODEL + ". State: update mode");
            // The device is reset and given 75 ms before finally switches the port back.
            api.reset();
            ThreadUtil.sleep(75);
            log.info("Resetting device. Set standart baudRate.");
            return true;
        } catch(IOException ex)
        {
            log.error(ex, ex);
            return false;
        } finally
        {
            // Runs on success and failure alike; an IOException here replaces the return value and
            // reaches detect's catch.
            api.close();
            api.getPort().putParams(new SerialParams(9600));
            api.open();
        }
    }

    private boolean detectedOnLowSpeed()
    {
        try
        {
            log.info("Try to detect model on low speed");
            api.reset();
            ThreadUtil.sleep(75);
            CcnetInfo info = api.identification();
            // The prefix match ignores case under the English locale; a null model gives false.
            return info.getModel() != null && info.getModel().toLowerCase(Locale.ENGLISH).startsWith(MODEL);
        } catch(IOException ex)
        {
            log.error(ex, ex);
            return false;
        }
    }

    @Override
    public int getPriority()
    {
        return 3;
    }
}
