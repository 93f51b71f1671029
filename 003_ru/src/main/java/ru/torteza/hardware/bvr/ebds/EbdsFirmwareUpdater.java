/*
 * Updates a bill validator's firmware over its serial link by taking newer image files from the
 * hardware work directory and sending them block by block. update wraps updateDevice and reports
 * either the elapsed time or the error to an optional listener. updateDevice looks up the app
 * image and then the billset image. Each file name is built from a product prefix and a
 * three-digit version that must be higher than the device's own. Each image is copied to a shared
 * temporary file before it is sent, and if the device is already in download mode that file is
 * resent as it is. A transfer uses 64-byte blocks when speed negotiation succeeds and 32-byte
 * blocks otherwise, with up to three attempts.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

import ru.torteza.hdw.HardwareConfig;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public final class EbdsFirmwareUpdater {

    /**
     * Block size for slow mode, size of the short final block in fast mode, and the unit every
     * image size must be a multiple of.
     */
    private static final int BLOCK32_SIZE = 32;

    private static final int BLOCK64_SIZE = 64;

    /**
     * Fixed pause after the last slow block, before status polling starts.
     */
    private static final long SLOW_WAIT_MS = 60000L;

    private static final long FAST_WAIT_MS = 20000;

    private static final long POLL_INTERVAL_MS = 1000;

    private final BillValidator api;

    private final Logger log;

    private final byte[] block32Buffer = new byte[BLOCK32_SIZE];

    private final byte[] block64Buffer = new byte[BLOCK64_SIZE];

    /**
     * Built lazily by getFirmwarePrefix from the device serial number and never reset, so one
     * updater keeps the first product it saw.
     */
    private EbdsVersion version;

    /**
     * Applied after a fast download to put the port back to 9600 baud, seven data bits, even
     * parity and one stop bit, the same settings EbdsSearch probes with.
     */
    private final SerialParams fastPortParams = new SerialParams(9600, DataBits.Seven, StopBits.One,
            Parity.Even);

    /**
     * Holds the image being sent. updateDevice resends it as is when the device is already in
     * download mode, so it holds whatever startDownload copied last.
     */
    private final File tmpFile = new File(HardwareConfig.getWorkDir(), "mei-tmp");

    public EbdsFirmwareUpdater(BillValidator api, Logger log) {
        this.api = api;
        this.log = log;
    }

    /**
     * Only IOException and InitException reach onFailure; any other exception propagates without a
     * listener call. A null listener is allowed.
     */
    public final void update(UpdateListener listener) {

        try {
            log.info("-----------------------------------------------------------------------------------------");
            log.info("Start ebds firmware update");
            final long startTime = System.currentTimeMillis();
            updateDevice();
            log.info("Success");
            if (listener != null) {
                listener.onSuccess(System.currentTimeMillis() - startTime);
            }
        } catch (IOException | InitException ex) {
            log.error("Error on update firmware", ex);
            if (listener != null) {
                listener.onFailure(ex.getMessage());
            }
        }
    }

    /**
     * Returns null when no newer image exists. The build date must be nine digits and its last
     * three select the files: build date 123456042 matches only <prefix>-app-NNN with NNN above
     * 042.
     */
    public final File getAppFirmware() throws InitException, IOException {
        String fwBase = getFirmwarePrefix();
        String appId = api.getBuildDate();
        File file = findFirmwareFile(fwBase + "-app", toDeviceVersion(appId));
        log.info("    App version: " + appId + "->" + file);
        return file;
    }

    /**
     * The options string, lower-cased, becomes part of the file name, so options "RUB" looks for
     * <prefix>-billset-rub-NNN. The product code gives the three-digit version in the same way the
     * build date does for the app image.
     */
    public final File getBillsetFirmware() throws InitException, IOException {
        String fwBase = getFirmwarePrefix();
        String variantId = api.getProductCode();
        String variantName = api.getOptions();
        File file = findFirmwareFile(fwBase + "-billset-" + variantName.toLowerCase(), toDeviceVersion(variantId));
        log.info("    Billset version: " + variantId + ", currencies: " + variantName + "->" + file);
        return file;
    }

    private void updateDevice() throws IOException, InitException {
        // A device already in download mode is resumed with whatever the temporary file holds, and
        // no newer image is looked up.
        if (api.isDownloadMode()) {
            downloadWithRetry(tmpFile);
            return;
        }

        log.info("    Firmware path: " + HardwareConfig.getWorkDir().getAbsolutePath());

        // Both lookups run before any download, so an unknown product or a malformed version stops
        // the update before anything is written to the device.
        File appFw = getAppFirmware();
        File billsetFw = getBillsetFirmware();

        if (appFw != null) {
            startDownload(appFw);
        }
        if (billsetFw != null) {
            startDownload(billsetFw);
        }

        log.info("The device is updated");
    }

    private void startDownload(File file) throws IOException, InitException {
        log.info("----------------------------");
        // The copy is made before the device enters download mode, so a failed copy leaves the
        // device untouched.
        FileUtils.copyFile(file, tmpFile);
        log.info("Try to start download: " + file.getName());
        if (!api.startDownload()) {
            throw new InitException("Can't run update process");
        }

        downloadWithRetry(tmpFile);
    }

    private void downloadWithRetry(File file) throws IOException, InitException {
        log.info("Try to speed up");
        // Each attempt negotiates speed again. Only the third failure is rethrown; the earlier
        // ones are dropped.
        int attemptCount = 3;
        for (int attempt = 0; attempt < attemptCount; attempt++) {
            log.info("    Try №" + attempt);
            try {
                // Fewer, quicker channel retries during the transfer; the finally block restores
                // the normal values after every attempt, whether it succeeds or fails.
                setDownloadTiming();
                SerialParams sp;
                if ((sp = api.negotiateSpeed()) != null) {

                    log.info("Select fast mode, port params: " + sp);
                    // The port switches to the negotiated parameters before the first large block,
                    // and downloadFast switches it back afterwards.
                    api.getPort().setParams(sp);

                    downloadFast(file);
                } else {
                    log.info("Device is not support fast mode, standart mode is used ");
                    downloadSlow(file);
                }
                return;
            } catch (IOException | InitException e) {
                if (attempt == attemptCount - 1) {
                    throw e;
                }
            } finally {
                setNormalTiming();
            }
        }
    }

    private void downloadSlow(File file) throws InitException, IOException {
        checkFileSize(file);
        int next = 0;
        // Example: a 4096-byte image gives 128 blocks of 32 bytes, and block n starts at byte
        // n*32, which the shift by 5 computes.
        int count = (int) (file.length() / BLOCK32_SIZE);
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (next < count) {
                raf.seek(next << 5);
                raf.read(block32Buffer, 0, BLOCK32_SIZE);
                int confirmed;
                // The device replies with the number of the block it expects next. A value other
                // than next+1 is logged and then followed, so the device can make the loop resend
                // or skip blocks.
                if ((confirmed = api.writeBlock(next, block32Buffer)) != next + 1) {
                    log.error("Error on block download, next block=" + confirmed);
                }
                next = confirmed;
                // Progress is logged only when the confirmed block number is a multiple of 40.
                if (next % 40 == 0) {
                    log.info("Loaded " + next + "/" + count);
                }
            }
            log.info("Download success. Sleep " + SLOW_WAIT_MS + "ms...");
            // The device gets a fixed 60 s to settle. After that its status is checked once a
            // second for as long as the extra flag is set.
            Thread.sleep(SLOW_WAIT_MS);
            while (api.getStatus().isExtraFlag()) {
                log.info("Wait for normal state");
                Thread.sleep(POLL_INTERVAL_MS);
            }
            log.info("Standart load done");
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException, which downloadWithRetry counts as a failed attempt.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } finally {
            IOUtils.closeQuietly(raf);
            log.info("Finish: " + api.isReady());
        }
    }

    private void downloadFast(File file) throws InitException, IOException {
        checkFileSize(file);
        // checkFileSize guarantees a multiple of 32, so the remainder modulo 64 can only be 32
        // bytes. Example: 4128 bytes gives 64 full blocks plus one short block, count 65, with the
        // last read at offset 4096.
        boolean shortBlock = file.length() % BLOCK64_SIZE != 0L;
        int next = 0;
        int count = (int) (file.length() / BLOCK64_SIZE + (shortBlock ? 1 : 0));
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (next < count) {
                raf.seek(next << 6);
                byte[] data;
                if (next == count - 1 && shortBlock) {
                    log.info("Load short block");
                    raf.read(data = block32Buffer, 0, BLOCK32_SIZE);
                } else {
                    raf.read(data = block64Buffer, 0, BLOCK64_SIZE);
                }
                int confirmed;
                if ((confirmed = api.writeLargeBlock(next, data)) != next + 1) {
                    log.error("Error on block download, next block=" + confirmed);
                }
                next = confirmed;
                Thread.sleep(5);
                if (next % 20 == 0) {
                    log.info("Loaded " + next + "/" + count);
                }
            }
            // The port returns to the base parameters before the settle wait and status polling.
            // The finally block does it again, so a failed fast transfer also restores them.
            api.getPort().setParams(fastPortParams);
            log.info("Download success. Sleep " + FAST_WAIT_MS + "ms...");
            Thread.sleep(FAST_WAIT_MS);
            while (api.getStatus().isExtraFlag()) {
                log.info("Wait for normal state");
                Thread.sleep(POLL_INTERVAL_MS);
            }
            log.info("Fast load done");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } finally {
            IOUtils.closeQuietly(raf);
            api.getPort().setParams(fastPortParams);
            log.info("Finish: " + api.isReady());
        }
    }

    private File findFirmwareFile(String prefix, String version) throws InitException {
        File res = null;
        if (HardwareConfig.getWorkDir() != null && HardwareConfig.getWorkDir().isDirectory()) {
            for (File f : HardwareConfig.getWorkDir().listFiles()) {
                String n = f.getName();
                if (n.matches(prefix + "-\\d{3}")) {
                    // The three-digit suffixes are compared as strings, which matches numeric
                    // order for equal lengths. Only suffixes strictly above the device version
                    // qualify.
                    if (n.substring(n.length() - 3).compareTo(version) > 0) {
                        // Among the qualifying files the greatest name wins: for version 042 and
                        // files ending -041, -043 and -045, the -045 file is chosen.
                        if (res == null || f.getName().compareTo(res.getName()) > 0) {
                            res = f;
                        }
                    }
                }
            }
            if (res != null) {
                // If the chosen file's size is not a multiple of 32, the whole lookup fails with
                // InitException; it does not fall back to an older file.
                checkFileSize(res);
            }
        }
        // Null when the work directory is unset, is not a directory, or holds no newer file.
        return res;
    }

    /**
     * Synchronized so the lazily built version is created only once, even when both firmware
     * getters are called concurrently.
     */
    private synchronized String getFirmwarePrefix() throws InitException, IOException {
        if (version == null) {
            version = new EbdsVersion(api.getSerialNumber());
        }
        // Only the two known products give a prefix; any other product ends in InitException.
        if (version.getProduct() == EbdsVersion.Product.SC) {
            return "mei-sc83";
        } else if (version.getProduct() == EbdsVersion.Product.SC_ADVANCE) {
            return "mei-scn83";
        }

        throw new InitException("Unknown device type: " + version.getVersion());
    }

    private static String toDeviceVersion(String firmware) throws InitException {
        // Exactly nine digits are required: "123456789" returns "789", while "12345678" throws.
        if (firmware.matches("\\d{9}")) {
            return firmware.substring(6);
        }
        throw new InitException("Wrong version format: " + firmware);
    }

    private static void checkFileSize(File file) throws InitException {
        // A missing file or a directory fails isFile and is reported with the same size message.
        if (!file.isFile() || file.length() % BLOCK32_SIZE != 0L) {
            throw new InitException("File " + file.getName() + " has wrong size=" + file.length() + ", " +
                    "Data size is not a multiple of " + BLOCK32_SIZE);
        }
    }

    /**
     * Channel values used outside a transfer, restored after every download attempt.
     */
    private void setNormalTiming() {
        api.getChannel().setAttempts(3);
        api.getChannel().setRetryDelay(2000);
    }

    private void setDownloadTiming() {
        api.getChannel().setAttempts(2);
        api.getChannel().setRetryDelay(100);
    }
}
