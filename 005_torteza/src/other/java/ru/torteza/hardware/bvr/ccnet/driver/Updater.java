/*
 * Flashes CCNET devices from files in the ccnet subfolder of the firmware path and works out
 * whether an update is due. A device is flashed only when it identifies as model "SME".
 * checkFirmwareUpdate and update both compare the contents of a version file with the device part
 * number. onlyLoad takes the device through start of update mode, a block-size check, writing of
 * each parsed block with retries, end of update mode and a reset. The caller supplies the Api and
 * Logger, and each method talks to the device through that shared Api.
 */
package ru.torteza.hardware.bvr.ccnet.driver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.ccnet.Api;
import ru.torteza.hardware.bvr.ccnet.CcnetInfo;
import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.utils.BU;

/**
 * Firmware updater for CCNET devices
 */
class Updater {
    public static final String FWFOLDER = "ccnet";
    private static final String SM_MODEL = "sm";
    private static final String SSF_VERSION = "_ssf.version";
    private static final String SSF_FW = ".ssf";

    private final Api api;
    private final Logger log;

    public Updater(Api api, Logger log) {
        this.api = api;
        this.log = log;
    }

    public boolean isSupportFwUpdate(CcnetInfo ci) {
        // A null argument means the device has not been identified and counts as unsupported.
        return ci != null && "SME".equals(ci.getModel());
    }

    public void checkFirmwareUpdate(DeviceInfo deviceInfo) throws IOException {
        // Identifies the device again instead of reusing values already in deviceInfo.
        CcnetInfo ci = api.identification();
        if (isSupportFwUpdate(ci)) {
            log.info("Search newest firmwares");
            try {
                File path = new File(Hardware.getFirmwarePath(), FWFOLDER);
                if (path.exists()) {
                    String devVersion = ci.getPartNumber().trim();
                    log.info("");
                    // The version file name comes from the first two characters of the part
                    // number, lower-cased; part number "AB123" looks for "ab_ssf.version".
                    File vFile = new File(path, devVersion.substring(0, 2)
                            .toLowerCase() + SSF_VERSION);
                    if (vFile.canRead()) {
                        String vContent = FileUtils.readFileToString(vFile, Charset.defaultCharset()).trim();
                        log.info("Versions: device=" + devVersion + ", file=" + vContent);
                        // An update is flagged when the file's version text does not end with the
                        // device part number; the file content is offered as the single update
                        // entry.
                        deviceInfo.setHasUpdate(!vContent.endsWith(devVersion));
                        List<String> fws = new LinkedList<String>();
                        fws.add(vContent);
                        deviceInfo.setUpdateList(fws);
                    }
                }
            } catch (IOException ex) {
                // Read errors are only logged, so deviceInfo is left without update flags.
                log.error("Error on search newest firmwares", ex);
            }
        }
    }

    public void onlyLoad() throws IOException, InterruptedException, UpdateFailureException {
        File path = new File(Hardware.getFirmwarePath(), FWFOLDER);
        if (!path.exists()) {
            throw new UpdateFailureException("Update directory not found: " + path.getAbsolutePath());
        }
        try {
            // The update status is only logged and does not affect the flow.
            int us = api.getUpdateStatus();
            log.info("Update status: " + BU.toHex(us));
            if (!api.updateStart()) {
                throw new UpdateFailureException("Updating mode not activated");
            } else {
                log.info("Updating mode activated");
            }
            Thread.sleep(1000);
            // Computes 2 to the power of the reported value; a reported 8 gives 256, the only size
            // accepted.
            int blockSize = 2 << (api.getBlockSize() - 1);
            log.info("Block size: " + blockSize);
            if (blockSize != 256) {
                throw new UpdateFailureException("Unknown type of card with block size: " + blockSize);
            } else log.info("Type of card: ssc");
            // The source is always sm.ssf, whatever the part number is.
            File fileSource = new File(path, SM_MODEL + SSF_FW);
            if (!fileSource.exists()) {
                throw new UpdateFailureException("Source file not found: " + fileSource.getAbsolutePath());
            }
            List<UpdateBlock> blocks = UpdateParser.parse(fileSource, blockSize);
            int curentBlock = 0;
            Thread.sleep(1000);
            log.info("Write updating...");
            for (UpdateBlock data : blocks) {
                // Each block gets up to five attempts 500 ms apart, and a response of 224 counts
                // as accepted; a fifth failure aborts the whole load.
                for (int i = 0; i < 5; i++) {
                    int response = api.writeUpdating(data.buildRequest());
                    if (response == 224) {
                        log.info("Responce for block " + curentBlock
                                + "/" + blocks.size() + ", attempt" + (i + 1) + ": ok");
                        curentBlock++;
                        break;
                    }
                    log.info("Responce for block " + curentBlock
                            + "/" + blocks.size() + ", attempt" + (i + 1) + ": error");
                    if (i < 4) Thread.sleep(500);
                    else {
                        throw new UpdateFailureException("Error writet updating to memory");
                    }
                }
            }
            Thread.sleep(1000);
            if (api.updateEnd() != 224) {
                throw new UpdateFailureException("Stop updating mode error");
            } else {
                log.info("Stop updating mode: ok");
            }
            log.info("Expect the device 15 seconds");
            // Waits 15 seconds after leaving update mode before resetting the device.
            Thread.sleep(15000);
            log.info("Restarting device");
            api.reset();
        } catch (UpdateFailureException ex) {
            // On failure it tries to leave update mode before rethrowing; an IOException passes
            // through without this step.
            log.error("Erron on update", ex);
            api.updateEnd();
            throw ex;
        } finally {
            // Runs on every outcome, so a successful load resets the device twice.
            Thread.sleep(500);
            api.reset();
        }
    }

    /**
     * Updates only a supported device whose part number is not already at the end of
     * sm_ssf.version, and returns without flashing when it is. That file has a fixed name, unlike
     * the one derived from the part number in checkFirmwareUpdate. A missing file throws
     * IOException.
     */
    public void update() throws IOException, InterruptedException, UpdateFailureException {
        CcnetInfo ci = api.identification();
        log.info("Model info: " + ci);
        if (!isSupportFwUpdate(ci)) {
            throw new UpdateFailureException("Device is not support firmware update");
        }
        String version = FileUtils.readFileToString(
                new File(new File(Hardware.getFirmwarePath(), FWFOLDER),
                        SM_MODEL + SSF_VERSION), Charset.defaultCharset()).trim();
        if (version.endsWith(ci.getPartNumber().trim())) {
            log.info("Device has some firmware, update is not required");
            return;
        }
        log.info("Try to update firmware from=" + ci.getFirmware() + " to=" + version);
        onlyLoad();
    }
}
