/*
 * Entry point for firmware updates: looks up the model's factory, then reports available firmware,
 * performs an update, or starts the update task. update runs searcher, parser and flasher in
 * order: find the file, lock the context, prepare to learn the block size, parse the file into
 * blocks of that size, write them, finish.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.hdw.UpdateFailureException;

public class Updater {

    private final CcnetApi api;
    private final UpdateContext context;
    private final Logger log;

    public Updater(CcnetApi api, UpdateContext context, Logger log) {
        this.api = api;
        this.context = context;
        this.log = log;
    }

    public void fillFwVersion(DeviceInfo di) throws IOException {
        CcnetInfo id = api.identification();
        String model = id.getModel();
        try {
            UpdateFactory factory = UpdateProducer.getFactory(model, api, context, log);
            FileSearcher searcher = factory.getFileSearcher();
            // The part number is trimmed before lookup; a null version marks no update and sets
            // empty info text.
            String version = searcher.findVersion(id.getPartNumber().trim());
            di.setUpdateInfo(version != null ? version : "");
            di.setHasUpdate(version != null);
        } catch (UpdateFailureException ex) {
            log.warn(ex.getMessage());
        }
    }

    public void update(ModelInfo modelInfo) throws IOException, UpdateFailureException {
        String model = modelInfo.getModel();
        UpdateFactory factory = UpdateProducer.getFactory(model, api, context, log);
        FileSearcher searcher = factory.getFileSearcher();
        FileParser parser = factory.getFileParser();
        Flasher flasher = factory.getFlasher();
        File fwFile = searcher.findFile(modelInfo.getFirmwareVersion());
        // With no firmware file, the method returns before the device is touched or the context
        // locked.
        if (fwFile == null) {
            log.error("Can't find appropriate firmware, skip update");
            return;
        }
        try {
            context.lock();
            int blockSize = flasher.prepare();
            List<UpdateBlock> rom = parser.parse(fwFile, blockSize);
            flasher.perform(rom);
            flasher.finish();
        } catch (IOException | UpdateFailureException e) {
            log.error("Updating failure", e);
            // Any IO or update failure makes the flasher exit update mode before the original
            // exception is rethrown; the outer finally still unlocks the context.
            flasher.cancel();
            throw e;
        } finally {
            context.unlock();
        }
    }

    public void startUpdate(ModelInfo modelInfo, Thread thread) {
        try {
            String model = modelInfo.getModel();
            UpdateFactory factory = UpdateProducer.getFactory(model, api, context, log);
            factory.getUpdateTask().startUpdate(thread);
        } catch (UpdateFailureException ex) {
            log.error(ex, ex);
        }
    }
}
