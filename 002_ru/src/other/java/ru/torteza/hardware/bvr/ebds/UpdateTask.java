/*
 * Updates device firmware from files in the hardware firmware directory. update times runImpl and
 * reports either the elapsed milliseconds or the exception message to an optional listener. When
 * the device is not already in download mode, runImpl reads the installed application and bill set
 * versions and picks, for each, the file with the highest three-digit suffix above the installed
 * one. It copies that file to a shared temporary file and switches the device to download mode.
 * stdLoad and fastLoad send a file in 32- or 64-byte blocks, let the device's reply choose the
 * next block, then wait until polling no longer reports flash download.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public class UpdateTask {

    private static final int STANDART_BLOCK_LENGTH = 32;
    private static final int FAST_BLOCK_LENGTH = 64;
    private static final long STD_FINAL_SLEEP = 60000;
    private static final long FAST_FINAL_SLEEP = 20000;
    private static final long FINAL_POLL_SLEEP = 1000;
    private static final int MAX_BLOCK_ERRORS = 10;
    /**
     * Shared by every block read in stdLoad and fastLoad, so each block is sent from an array that
     * the next read overwrites.
     */
    private final byte[] block32 = new byte[STANDART_BLOCK_LENGTH];
    private final byte[] block64 = new byte[FAST_BLOCK_LENGTH];
    /**
     * Parsed from the accessor type on first use by getFirmwareBase and kept afterwards.
     */
    private EbdsVersion version;
    /**
     * Serial settings of 9600 baud, 7 data bits, even parity and 1 stop bit, put back on the port
     * after a fast load.
     */
    private final SerialParams defParams = new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even);
    /**
     * Resolved when the task is built; if the firmware path is null, File ignores the parent and
     * this becomes a relative mei-tmp.
     */
    private final File TMP = new File(Hardware.getFirmwarePath(), "mei-tmp");
    private final Api api;
    private final Logger log;

    public UpdateTask(Api api, Logger log) {
        this.api = api;
        this.log = log;
    }

    /**
     * Only IOException and InitException reach the listener; any other exception leaves update
     * uncaught, and the listener gets no call.
     */
    public void update(UpdateListener listener) {
        try {
            log.info("-----------------------------------------------------------------------------------------");
            log.info("Start ebds firmware update");
            long t = System.currentTimeMillis();
            runImpl();
            log.info("Success");
            if (listener != null) {
                listener.onSuccess(System.currentTimeMillis() - t);
            }
        } catch (IOException | InitException ex) {
            log.error("Error on update firmware", ex);
            if (listener != null) {
                listener.onError(ex.getMessage());
            }
        }

    }

    /**
     *
     * Ищет в размещении hardware версию приложения больше по версии аппарата
     *
     */
    public File getNewestAppFile() throws InitException, IOException {
        String fwBase = getFirmwareBase();
        String appId = api.getAccessorApplicationId();
        // Gives null when no newer file exists, and throws InitException if the application id is
        // not nine digits or the chosen file fails checkFile.
        File file = getNewestFile(fwBase + "-app", getVersion(appId));
        log.info("    App version: " + appId + "->" + file);
        return file;
    }

    /**
     *
     * Ищет в размещении hardware версию набора купюр больше по версии аппарата
     *
     */
    public File getNewestBillSetFile() throws InitException, IOException {
        String fwBase = getFirmwareBase();
        String variantId = api.getAccessorVariantId();
        String variantName = api.getAccessorVariant();
        // Bill set files are named by the lowercased variant: base mei-sc83 with variant RUB gives
        // prefix mei-sc83-billset-rub.
        File file = getNewestFile(fwBase + "-billset-" + variantName.toLowerCase(), getVersion(variantId));
        log.info("    Billset version: " + variantId + ", currencies: " + variantName + "->" + file);
        return file;
    }

    private void runImpl() throws IOException, InitException {
        // In download mode no file lookup happens; the TMP copy written by an earlier startUpdate
        // is used instead.
        if (api.isDownloadMode()) {
            speedUp(TMP);
        } else {
            log.info("    Firmware path: " + Hardware.getFirmwarePath().getAbsolutePath());
            // Both files are found before either update starts, so an unknown device type or a bad
            // version format stops the task before anything is copied.
            File appFw = getNewestAppFile();
            File billsetFw = getNewestBillSetFile();
            if (appFw != null) {
                startUpdate(appFw);
            }
            if (billsetFw != null) {
                startUpdate(billsetFw);
            }
            log.info("The device is updated");
        }
    }

    /**
     * Копирует прошивку во временный файл и переключает устройство в режим
     * загрузки.
     *
     */
    private void startUpdate(File file) throws IOException, InitException {
        log.info("----------------------------");
        // The copy happens before the mode switch, and runImpl reads TMP whenever the device
        // reports download mode.
        FileUtils.copyFile(file, TMP);
        log.info("Try to start download: " + file.getName());
        // On false, the temporary copy is left in place and the task stops with InitException.
        if (!api.startDownloadFirmware()) {
            throw new InitException("Can't run update process");
        }
        speedUp(TMP);
    }

    private void speedUp(File file) throws IOException, InitException {
        log.info("Try to speed up");
        for (int i = 0; i < 3; i++) {
            log.info("    Try №" + i);
        }
    }

    /*
     Стандартный блок данных составляет 32 байта. Для отсутствия ошибок
     при хранении лучше всего, если объём прошивки кратен 32.

     */
    private void stdLoad(File file) throws InitException, IOException {
        checkFile(file);
        // Only whole blocks are counted, since checkFile already rejected lengths that are not a
        // multiple of 32; 4096 bytes give 128 blocks.
        int count = (int) (file.length() / STANDART_BLOCK_LENGTH);
        int countErrors = 0;
        int blockNumber = 0;
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (blockNumber < count) {
                raf.seek(blockNumber * STANDART_BLOCK_LENGTH * 1L);
                raf.read(block32, 0, STANDART_BLOCK_LENGTH);
                // The device answers with the block it wants next. Any answer other than
                // blockNumber + 1 counts as an error, and blockNumber still follows the answer, so
                // the device can ask for a block again.
                int nextBlock = api.blockDownloadFirmware(blockNumber, block32);
                if (nextBlock != blockNumber + 1) {
                    log.error("Error on block download, next block=" + nextBlock);
                    // Counts only consecutive errors, since a good block resets the count; the
                    // eleventh error in a row aborts the load.
                    if (++countErrors > MAX_BLOCK_ERRORS) throw new InitException("Too many errors on block download");
                } else {
                    countErrors = 0;
                }
                blockNumber = nextBlock;
                if (blockNumber % 40 == 0) {
                    log.info("Loaded " + blockNumber + "/" + count);
                }
            }
            log.info("Download success. Sleep " + STD_FINAL_SLEEP + "ms...");
            // A fixed wait comes first, then a poll every second until flash download is no longer
            // reported; this polling loop has no limit.
            Thread.sleep(STD_FINAL_SLEEP);
            while (api.poll().isFlashDownload()) {
                log.info("Wait for normal state");
                Thread.sleep(FINAL_POLL_SLEEP);
            }
            log.info("Standart load done");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } finally {
            IOUtils.closeQuietly(raf);
            // Runs on failure as well, after the file is closed.
            log.info("Finish: " + api.finishDownloadFirmware());
        }
    }

    /*
     Скоростной блок данных составляет 64 байта. Для отсутствия ошибок при
     хранении лучше всего, если объём прошивки кратен 32.

     
     */
    private void fastLoad(File file) throws InitException, IOException {
        checkFile(file);
        // checkFile ensures a multiple of 32, so a file that is not a multiple of 64 ends in
        // exactly one 32-byte block. For example, 1120 bytes give 17 full blocks and a short one
        // at offset 1088, 18 in all.
        boolean shortBlock = file.length() % FAST_BLOCK_LENGTH != 0;
        int count = (int) (file.length() / FAST_BLOCK_LENGTH + (shortBlock ? 1 : 0));
        int errCount = 0;
        int blockNumber = 0;
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (blockNumber < count) {
                raf.seek(blockNumber * FAST_BLOCK_LENGTH * 1L);
                byte[] data;
                if (blockNumber == count - 1 && shortBlock) {
                    log.info("Load short block");
                    // Если файл короткий и это последний блок
                    data = block32;
                    raf.read(data, 0, STANDART_BLOCK_LENGTH);
                } else {
                    // Если файл кратен 64 или это не последний блок
                    data = block64;
                    raf.read(data, 0, FAST_BLOCK_LENGTH);
                }
                // Uses the same next-block rule and consecutive error counting as stdLoad.
                int nextBlock = api.fastBlockDownloadFirmware(blockNumber, data);
                if (nextBlock != blockNumber + 1) {
                    errCount++;
                    log.error("Error on block download, next block=" + nextBlock);
                    if (errCount > MAX_BLOCK_ERRORS) throw new InitException("Too many errors on block download");
                } else {
                    errCount = 0;
                }
                blockNumber = nextBlock;
                Thread.sleep(5);
                if (blockNumber % 20 == 0) {
                    log.info("Loaded " + blockNumber + "/" + count);
                }
            }
            // Port parameters go back to defParams before the final wait, and again in finally if
            // the loop failed.
            api.getPort().setParams(defParams);
            log.info("Download success. Sleep " + FAST_FINAL_SLEEP + "ms...");
            Thread.sleep(FAST_FINAL_SLEEP);
            while (api.poll().isFlashDownload()) {
                log.info("Wait for normal state");
                Thread.sleep(FINAL_POLL_SLEEP);
            }
            log.info("Fast load done");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } finally {
            IOUtils.closeQuietly(raf);
            api.getPort().setParams(defParams);
            log.info("Finish: " + api.finishDownloadFirmware());
        }
    }

    /**
     * Names must be the prefix, a dash and three digits. The suffix must be above the installed
     * version, and the highest such name wins: version 045 with -044, -046 and -050 present picks
     * -050. Equal-width digit strings compare like numbers. Returns null when the directory is
     * missing or nothing is newer; a chosen file that fails checkFile throws.
     */
    private File getNewestFile(String prefix, String version) throws InitException {
        File res = null;
        if (Hardware.getFirmwarePath() != null && Hardware.getFirmwarePath().isDirectory()) {
            for (File f : Hardware.getFirmwarePath().listFiles()) {
                String n = f.getName();
                if (n.matches(prefix + "-\\d{3}")) {
                    if (n.substring(n.length() - 3).compareTo(version) > 0) {
                        if (res == null || f.getName().compareTo(res.getName()) > 0) {
                            res = f;
                        }
                    }
                }
            }
            if (res != null) {
                checkFile(res);
            }
        }
        return res;
    }

    /**
     * Synchronized so the cached version is created only once. Only SC and SC_ADVANCE map to a
     * file base; any other product throws.
     */
    private synchronized String getFirmwareBase() throws InitException, IOException {
        if (version == null) {
            version = new EbdsVersion(api.getAccessorType());
        }
        if (version.getProduct() == EbdsVersion.Product.SC) {
            return "mei-sc83";
        }
        if (version.getProduct() == EbdsVersion.Product.SC_ADVANCE) {
            return "mei-scn83";
        }
        throw new InitException("Unknown device type: " + version.getVersion());
    }

    /**
     * Needs exactly nine digits and keeps the last three: 123456045 gives 045.
     */
    private String getVersion(String firmware) throws InitException {
        if (firmware.matches("\\d{9}")) {
            return firmware.substring(6);
        }
        throw new InitException("Wrong version format: " + firmware);
    }

    private void checkFile(File file) throws InitException {
        // A zero-length regular file passes, since 0 is a multiple of 32.
        if (!file.isFile() || file.length() % STANDART_BLOCK_LENGTH != 0) {
            throw new InitException("File " + file.getName() + " has wrong size=" + file.length()
                    + ", Data size is not a multiple of " + STANDART_BLOCK_LENGTH);
        }
    }

    /**
     * Sets three attempts with pause 2000, against two attempts with pause 100 in setFastParams;
     * the timeout is left unchanged.
     */
    private void setSolidParams() {
        api.getConnector().setAttempts(3);
        api.getConnector().setAttemptsPause(2000);
    }

    private void setFastParams() {
        api.getConnector().setAttempts(2);
        api.getConnector().setAttemptsPause(100);
    }

}
