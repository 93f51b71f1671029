/*
 * Drives a CCNET bill validator through a firmware write in three stages that Updater calls in
 * order: prepare enters update mode and returns the card's block size, perform sends each parsed
 * block with retries, and finish leaves update mode and resets the device. cancel is the failure
 * path. The shared UpdateContext is marked Servicing and locked in prepare, and finish and cancel
 * each unlock it.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.UpdateContext;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

class SmeFlasher implements Flasher {

    private final CcnetApi api;
    private final Logger log;
    private final UpdateContext context;

    SmeFlasher(CcnetApi api, Logger log, UpdateContext context) {
        this.api = api;
        this.log = log;
        this.context = context;
    }

    @Override
    public int prepare() throws UpdateFailureException, IOException {
        int updateStatus = api.getUpdateStatus();
        log.info("Update status: " + ByteUtils.intToHexByte(updateStatus));
        context.onStatus(ValidatorStatus.Servicing);
        context.lock();
        boolean flag = api.updateStart();
        if (!flag) {
            throw new UpdateFailureException("Updating mode not activated");
        }
        log.info("Updating mode activated");
        ThreadUtil.sleep(1000);
        // device reports the block size as a power-of-two exponent
        int blockSize = 2 << (api.getBlockSize() - 1);
        log.info("Block size: " + blockSize);
        if (blockSize != 256) {
            throw new UpdateFailureException("Unknown type of card with block size: " + blockSize);
        }
        log.info("Type of card: ssc");
        return blockSize;
    }

    @Override
    public void perform(List<UpdateBlock> rom) throws UpdateFailureException, IOException {
        int curentBlock = 0;
        ThreadUtil.sleep(1000);
        log.info("Write updating...");

        for (UpdateBlock data : rom) {
            // Each block gets up to five writes; failed attempts one to four pause 500 ms, and a
            // fifth failure (i equal to 4) aborts the whole update.
            for (int i = 0; i < 5; i++) {
                int response = api.writeUpdating(data.buildRequest());
                // 224 is the success response code
                if (response == 224) {
                    log.info("Responce for block " + curentBlock + "/" + rom.size() + ", attempt" + (i + 1) + ": ok");
                    curentBlock++;
                    break;
                } else {
                    log.info("Responce for block " + curentBlock + "/" + rom.size() + ", attempt" + (i + 1) + ": error");
                    if (i > 3) {
                        throw new UpdateFailureException("Error write updating to memory");
                    }
                    ThreadUtil.sleep(500);
                }
            }
        }
    }

    @Override
    public void finish() throws IOException, UpdateFailureException {
        try {
            int endUpdate = api.updateEnd();
            if (endUpdate != 224) {
                throw new UpdateFailureException("Stop updating mode error");
            }
            log.info("Stop updating mode: ok");
            log.info("Expect the device 15 seconds");
            ThreadUtil.sleep(15000);
            log.info("Restarting device");
        } catch (IOException e) {
            throw new UpdateFailureException("Can't finish updating", e);
        } finally {
            // Runs whether finish succeeded or threw, and the nested finally unlocks the context
            // even if reset or the status update throws.
            try {
                ThreadUtil.sleep(500);
                api.reset();
                context.onStatus(ValidatorStatus.Ok);
            } finally {
                context.unlock();
            }
        }
    }

    @Override
    public void cancel() throws IOException {
        log.info("Cancel updating. Exit update mode.");
        try {
            // Unlike in finish, the end-of-update reply code is not checked here, so the reset
            // always follows unless the call itself throws.
            api.updateEnd();
            api.reset();
        } finally {
            context.unlock();
        }
    }
}
