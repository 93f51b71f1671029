/*
 * Supplies the gx parts of an update: gx_cf2.version and gx.cf2 under the ccnet folder of the
 * firmwares path, a raw binary parser, GxFlasher on the inherited api, log and context, and a task
 * that starts its thread at once.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.system.util.PathUtils;

class GxUpdateFactory extends UpdateFactory
{

    GxUpdateFactory(CcnetApi api, UpdateContext status, Logger log)
    {
        super(api, status, log);
    }

    FileSearcher getFileSearcher()
    {
        return new DoubleFileSearcher(PathUtils.getFirmwaresPath() + "/ccnet/", "gx", "cf2", log);
    }

    FileParser getFileParser()
    {
        return new BinaryParser(log);

    }

    Flasher getFlasher()
    {
        return new GxFlasher(api, log, context);
    }

    UpdateTask getUpdateTask()
    {
        return new GxUpdateTask();
    }
}
