/*
 * Supplies the SME family's update parts: a file searcher over the ccnet firmware folder, a
 * character-based parser, the SmeFlasher, and a task that runs the update on the calling thread.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.system.util.PathUtils;

class SmeUpdateFactory extends UpdateFactory {

    SmeUpdateFactory(CcnetApi api, UpdateContext context, Logger log) {
        super(api, context, log);
    }

    @Override
    FileSearcher getFileSearcher() {
        // Looks in the ccnet subfolder of the firmware path, passing the sm and ssf strings as
        // they stand.
        return new DoubleFileSearcher(PathUtils.getFirmwaresPath() + "/ccnet/", "sm", "ssf", log);
    }

    @Override
    FileParser getFileParser() {
        return new CharsParser(log);
    }

    @Override
    Flasher getFlasher() {
        return new SmeFlasher(api, log, context);
    }

    @Override
    UpdateTask getUpdateTask() {
        return new SmeUpdateTask();
    }
}
