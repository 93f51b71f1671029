/*
 * Abstract factory that gives each device family its own matching searcher, parser, flasher and
 * update task, all built over the same api, context and logger passed in once at construction.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;

abstract class UpdateFactory {

    protected final CcnetApi api;
    protected final UpdateContext context;
    protected final Logger log;

    UpdateFactory(CcnetApi api, UpdateContext context, Logger log) {
        this.api = api;
        this.context = context;
        this.log = log;
    }

    abstract FileSearcher getFileSearcher();

    abstract FileParser getFileParser();

    abstract Flasher getFlasher();
    
    abstract UpdateTask getUpdateTask();
}
