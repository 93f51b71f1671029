/*
 * Drives a bill validator over a serial port through EbdsApi, polling it every 100 ms on the run()
 * thread. Each poll sends enable or disable, then compares the status bits with the previous
 * poll's so each event is handled once, on its transition. The first poll after start or after a
 * firmware update resets the device, reads its identity into the DeviceInfo, and checks the
 * firmware folder for newer files. When a bill reaches escrow it is stacked or returned depending
 * on the cash storage; a stacked bill is credited and reported to listeners. A firmware update
 * queued through updateFirmware() or signalled by the device runs inside this same loop, blocking
 * polling until it finishes.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * Драйвер
 */
public class Driver extends BaseCashValidator
{
    /**
     * Every device command goes through this object, which wraps the same port that the firmware
     * download closes and reopens at another baud rate.
     */
    private EbdsApi api;
    /**
     * A non-null value means an update is pending; run() executes it on its next poll and then
     * clears it. Both updateFirmware() and the polling thread write it.
     */
    private LocalValidatorUpdateTask updateTask;
    private DeviceInfo info;
    private SerialPort port;
    /**
     * ISO code that each note's code is compared with in getCashByNote; "RUB" also accepts notes
     * reported as "RUR".
     */
    private String currency;
    /**
     * Firmware part names; they form part of update file names such as mei-sc83-app... and select
     * which device part number is compared in getFirmwareFile.
     */
    private static final String APP = "app";
    private static final String BILLSET = "billset";
    
    /**
     * Конструирует драйвер
     * @param port порт
     * @param currency валюта
     */
    public Driver(SerialPort port, String currency)
    {
        super("cashin");
        // Both checks run before port.getName() is used below, so a null argument fails with the
        // argument's name rather than a NullPointerException.
        if (port == null) {
            throw new IllegalArgumentException("port");
        }
        if (currency == null) {
            throw new IllegalArgumentException("currency");
        }
        this.port = port;
        this.currency = currency;
        api = new EbdsApi(port);
        info = new DeviceInfo(DeviceType.Ebds);
        info.setVendor("Mei");
        info.setPort(port.getName());
    }

    @Override
    public DeviceInfo getDeviceInfo()
    {
        return info;
    }

    @Override
    public void run()
    {
        logger.info("Start");
        logger.info("Port: " + port.getName());
        logger.info("Params: " + port.getParams());
        logger.info("Driver: " + info.getDeviceType());
        logger.info("Currency: " + currency);
        try {
            // updf caches the update-file scan for the current model until an update clears it.
            // lastStatus null means the device still needs the initialization block. canStake
            // records that this driver ordered the stack, so the Stacked edge credits only bills
            // it approved.
            UpdateFile updf = null;
            EbdsStatus lastStatus = null;
            boolean canStake = false;
            // api.open() is outside the inner try, so a failure here reaches the outer IOException
            // handler and ends the thread.
            api.open();
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(100);
                try {
                    // The enable or disable command is sent on every poll, so a change to the
                    // enabled flag takes effect within one cycle.
                    if (enabled) {
                        api.enable();
                    }
                    else {
                        api.disable();
                    }
                    
                    EbdsStatus status = api.poll();
                    // Raw status data is logged only when it differs from the previous poll, which
                    // keeps the log from growing every 100 ms.
                    if (!status.equals(lastStatus)) {
                        api.debugData(status.getData());
                    }
                    // updateConcrete treats this bit as an unfinished download to restore, so the
                    // loop creates a task with the default firmware folder to resume it.
                    if (updateTask == null 
                            && status.isByte4Bit1()) {
                        updateTask = new LocalValidatorUpdateTask(new File(PathUtils.getFirmwaresPath()), new LocalUpdateFirmwareListener());
                    }
                    // The update runs on this thread, so no bill handling happens while it does.
                    // Clearing lastStatus and updf afterwards forces a full re-initialization and
                    // a new scan for update files, since the device's versions may have changed.
                    if (updateTask != null) {
                        notifyStatus(ValidatorStatus.Servicing);
                        updateTask.update();
                        //Вызов сбрасывает значения 
                        updateTask = null;
                        lastStatus = null;
                        updf = null;
                        continue;
                    }
                    
                    // lastStatus is set to EMPTY before anything can throw. The edge checks below
                    // then compare against an empty status, and an IOException inside this block
                    // leaves lastStatus at EMPTY, so the block is not entered again on the next
                    // poll.
                    if (lastStatus == null) {
                        lastStatus = EbdsStatus.EMPTY;
                        logger.info("Reset");
                        api.reset();
                        ThreadUtil.sleep(5000);
                        // After the 5 s wait, the reset counter is queried up to ten times (att 0
                        // to 9), 1 s apart. The tenth IOException is rethrown to the per-poll
                        // handler.
                        for (int att = 0;; att++) {
                            try {
                                logger.info("Reset count: " + api.queryDeviceResets());
                                break;
                            } catch (IOException ex) {
                                ThreadUtil.sleep(1000);
                                if (att == 9) {
                                    throw ex;
                                }
                                continue;
                            }
                        }
                        logger.info("Success reset");
                        // Any bill still held is returned and the policy cleared. The status is
                        // then polled again, so edge detection in this iteration uses the
                        // post-reset state rather than the one read before the reset.
                        api.returnCash();
                        api.unsetCashPolicy();
                        status = api.poll();
                        logger.info("------------------------------------------------------------------------");
                        logger.info("Bill validator info:");
                        String type = api.getAccessorType();
                        logger.info("Model: " + type);
                        info.setModel(type);
                        String serial = api.getAccessorSerialNumber();
                        logger.info("Serial: " + serial);
                        info.setSerial(serial);
                        logger.info("Variant: " + api.getAccessorVariant());
                        logger.info("Variant ID: " + api.getAccessorVariantId());
                        logger.info("Application part number: " + api.getAccessorApplicationPartNumber());
                        logger.info("Application ID: " + api.getAccessorApplicationId());
                        
                        // Three firmware fields are composed from device strings, for example
                        // "<part>/<id>" for the application and variant parts.
                        info.setFirmware(api.getAccessorVariant());
                        info.setFirmware1(api.getAccessorApplicationPartNumber() + "/" + api.getAccessorApplicationId());
                        info.setFirmware2(api.getAccessorVariantPart() + "/" + api.getAccessorVariantId());
                        // UpdateFile asks the device for its part numbers and scans the firmware
                        // folder. It reports only files newer than the device, because older or
                        // equal ones raise UpToDateVersionException.
                        if (updf == null) {
                            updf = new UpdateFile(type);
                        }
                        String updateInfo = updf.getVersionInfo();
                        if (updateInfo != null) {
                            info.setUpdateInfo(updateInfo);
                            info.setHasUpdate(true);
                        } else {
                            info.setUpdateInfo("");
                            info.setHasUpdate(false);
                        }
                        logger.info("Note description: ");
                        // Note descriptions are read for indices 1 to 50, stopping at the first
                        // index that returns null.
                        for (int i = 1; i <= 50; i++) {
                            Note n = api.getNoteDescription(i);
                            if (n == null) {
                                break;
                            }
                            logger.info("    " + n);
                        }
                        logger.info("---");
                        notifyStatus(ValidatorStatus.Init);
                    }

                    // Each check below fires only on a rising edge: the bit is set now and was
                    // clear in lastStatus. The gate acquired here is released by the Stacked,
                    // Idling, Returning, Returned, Rejected, Jammed, StackerFull, Invalid Command
                    // and Failure edges, or by an IOException.
                    if (status.isByte1Bit1() && !lastStatus.isByte1Bit1()) {
                        logger.info("Accepting");
                        api.unsetCashPolicy();
                        notifyStatistics(Event.Insert);//начало приема
                        //Блокировать ожидание окончания приема по флагу стекинга 
                        commandGate.acquire();
                    }

                    // At escrow the bill is stacked only when it maps to a known CashUnit and the
                    // storage permits it; otherwise it is returned and the gate released at once.
                    if (status.isByte1Bit2() && !lastStatus.isByte1Bit2()) {
                        commandGate.lockNow();
                        logger.info("Escrow position");
                        if (cashStorage != null) {
                            CashUnit bill = getCashByNote(status);
                            // getCashByNote returns null for missing extended data, a foreign
                            // currency or an unknown denomination, so such bills are returned.
                            if (bill != null && cashStorage.cashPermit(bill)) {
                                logger.info("Укладываю купюру");
                                canStake = true;
                                api.stackCash();//укладываем купюру
                            } else {
                                logger.info("Прием купюры запрещен");
                                api.returnCash();//возвращаем купюру
                                commandGate.release();
                            }
                        } else {
                            logger.error("CashStorage is null, Stack cash is not permit");
                            api.returnCash();
                            commandGate.release();
                        }
                    }
                    if (status.isByte1Bit3() && !lastStatus.isByte1Bit3()) {
                        logger.info("Stacking");
                    }
                    // Credits the bill again from the current status's extended data. canStake is
                    // cleared only when a bill is credited, so it stays set if the note cannot be
                    // resolved here.
                    if (status.isByte1Bit4() && !lastStatus.isByte1Bit4()) {
                        logger.info("Stacked");

                        notifyStatus(ValidatorStatus.Ok);
                        if (canStake) {
                            if (cashStorage != null) {
                                CashUnit bill = getCashByNote(status);
                                if (bill != null) {
                                    cashStorage.addCash(bill);
                                    notifyListeners(bill);
                                    logger.info("Bill stacked " + bill);
                                    canStake = false;
                                } else {
                                    logger.error("Get unknown bill id=" + status.getSpeedCode() + ". Can't add bill");
                                }
                            } else {
                                logger.error("CashStorage is null, Can't add bill");
                            }

                        } else {
                            logger.error("Flag CanStack is not set, Can't add bill");
                        }
                        api.unsetCashPolicy();
                        commandGate.release();//Разблокировать ожидание окончания приема по флагу стекинга
                    }

                    // The Idling edge is ignored while the stacking or stacked bit is also set, so
                    // the gate is not released and Ok reported in the middle of a stack.
                    if (status.isByte1Bit0() && !lastStatus.isByte1Bit0() && !status.isByte1Bit3() && !status.isByte1Bit4()) {
                        logger.info("Idling");
                        commandGate.release();
                        notifyStatus(ValidatorStatus.Ok);
                    }
                    if (status.isByte1Bit5() && !lastStatus.isByte1Bit5()) {
                        logger.info("Returning");
                        commandGate.release();
                    }
                    if (status.isByte1Bit6() && !lastStatus.isByte1Bit6()) {
                        logger.info("Returned");
                        api.unsetCashPolicy();
                        commandGate.release();
                    }
                    if (status.isByte2Bit0() && !lastStatus.isByte2Bit0()) {
                        logger.info("Cheated");
                    }
                    if (status.isByte2Bit1() && !lastStatus.isByte2Bit1()) {
                        logger.info("Rejected");
                        notifyStatistics(Event.CommonReject);//отказ
                        commandGate.release();
                    }
                    if (status.isByte2Bit2() && !lastStatus.isByte2Bit2()) {
                        logger.info("Jammed");
                        notifyStatus(ValidatorStatus.JammInHead);
                        commandGate.release();
                    }
                    if (status.isByte2Bit3() && !lastStatus.isByte2Bit3()) {
                        logger.info("StackerFull");
                        notifyStatus(ValidatorStatus.StackOverflow);
                        commandGate.release();
                    }
                    // Unlike the other checks, this fires on a falling edge: byte 2 bit 4 was set
                    // and is now clear.
                    if (!status.isByte2Bit4() && lastStatus.isByte2Bit4()) {
                        logger.info("Stack out");
                        notifyStatus(ValidatorStatus.StackOut);
                    }
                    if (status.isByte2Bit5() && !lastStatus.isByte2Bit5()) {
                        logger.info("Paused");
                    }
                    if (status.isByte2Bit6() && !lastStatus.isByte2Bit6()) {
                        logger.info("Calibration");
                    }
                    if (status.isByte3Bit0() && !lastStatus.isByte3Bit0()) {
                        logger.info("Power Up");
                    }
                    if (status.isByte3Bit1() && !lastStatus.isByte3Bit1()) {
                        logger.info("Invalid Command");
                        commandGate.release();
                    }
                    if (status.isByte3Bit2() && !lastStatus.isByte3Bit2()) {
                        logger.info("Failure");
                        commandGate.release();
                    }
                    // This runs only after every check has passed. An IOException part-way through
                    // keeps the old status, so the same edges are evaluated again on the next
                    // poll.
                    lastStatus = status;
                } catch (IOException ex) {
                    commandGate.release();
                    logger.error(ex, ex);
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } catch (IOException ex) {
            notifyStatus(ValidatorStatus.ConnectionError);
            logger.error(ex, ex);
        } catch (InterruptedException ex) {
            logger.error(ex, ex);
            // The interrupt flag is restored, since catching InterruptedException clears it.
            Thread.currentThread().interrupt();
        } finally {
            // The API is closed on every exit path, including interruption.
            api.close();
        }
        logger.info("Stop thread");
    }

    @Override
    public String toString()
    {
        return "Ebds " + info;
    }
    
    
    /**
     * The value is base × 10^exponent; for example, base 5 and exponent 2 give 500.0, which the
     * registry for the note's own ISO code maps to a banknote. Null is returned when any step
     * fails.
     */
    private CashUnit getCashByNote(EbdsStatus status) {
        if (status.getExtendedData() == null) {
            logger.error("ExtData is null");
            return null;
        }
        Note n = api.createNote(status.getExtendedData());
        logger.info("Note=" + n);
        // A note is accepted only in the configured currency, with "RUR" notes also matching a
        // "RUB" configuration.
        if (!currency.equals(n.getIsoCode())
                && !("RUB".equals(currency) && "RUR".equals(n.getIsoCode()))) {
            logger.error("Multicurrency is not supported");
            return null;
        }
        CashSchemeRegistry factory = CashSchemeRegistry.forCurrency(n.getIsoCode());
        if (factory == null) {
            return null;
        }
        CashUnit unit = factory.findBanknote(new Sum(
                n.getBase() * Math.pow(10.d, n.getExponent())));
        logger.info("CashUnit=" + unit);
        return unit;
    }

    /**
     * Создает задачу обновления ПО купюроприемника, если она еще не создана
     * @param updateFolder папка, в которой хранятся файлы обновления
     * @param model
     */
    @Override
    public void updateFirmware(File updateFolder, String model, MessageListener listener)
    {
        // Only the first request is kept while an update is pending; later calls are ignored until
        // run() finishes and clears the task.
        if (updateTask == null) {
            logger.info("Create task for update");
            updateTask = new LocalValidatorUpdateTask(updateFolder, listener);
        }
    }

    /**
     * Finds update files for the attached model and streams one to the device in 32-byte blocks.
     * It keeps a temporary copy in the folder so an interrupted download can resume after a
     * restart.
     */
    private class LocalValidatorUpdateTask
    {
        /**
         * Every firmware file and resume copy must have a length divisible by this value, or the
         * download is refused.
         */
        private static final int BLOCK_LENGTH = 32;
        private final MessageListener listener;
        private final File updateFolder;
        
        /**
         * Конструктор задачи обновления
         * @param updateFolder папка, в которой хранятся файлы обновления
         */
        public LocalValidatorUpdateTask(File updateFolder, MessageListener listener)
        {
            this.listener = listener;
            this.updateFolder = updateFolder;
        }

        /**
         * Возвращает файл с обновлением
         * для купюроприемника типа <code>type</code>
         * @param type тип купюроприемника
         * @return файл с обновлением
         * @throws Exception
         */
        private File getFirmwareFile(String type) throws Exception
        {
            File firmwareFile;
            // The pattern accepts "sc", an optional "l", "m" or "xl", then "83"; "scm83a" maps to
            // mei-sc83. "scn83..." fails here because "n" is not allowed after "sc", and falls
            // through to the second pattern. The type is not lowercased in this method;
            // updateConcrete lowercases it first.
            if (type.matches("sc(l|m|xl|)?83.*")) {
                firmwareFile = new File(updateFolder, "mei-sc83");
            } else {
                if (type.matches("scn(l|m|xl|)?83.*")) {
                    firmwareFile = new File(updateFolder, "mei-scn83");
                } else {
                    throw new Exception("Unknown device type: " + type);
                }
            }
            if (!firmwareFile.exists()) {
                throw new FileNotFoundException(firmwareFile.getAbsolutePath() + " not found");
            }
            return firmwareFile;
        }

        private class FirmwareFileNameFilter implements FilenameFilter
        {

            private final String prefix;

            public FirmwareFileNameFilter(String namePrefix)
            {
                prefix = namePrefix;
            }

            @Override
            public boolean accept(File dir, String name)
            {
                return name.startsWith(prefix);
            }
        }

        /**
         * The version is the integer in the last three characters, for example "mei-sc83-app-107"
         * gives 107. A shorter name or non-digit characters make parsing throw.
         */
        private int getPostfix(File firmwareFile)
        {
            return Integer.parseInt(firmwareFile.getName().substring(
                    firmwareFile.getName().length() - 3));
        }

        /**
         * Applies the same three-character rule to a device part number string, so it and the file
         * name can be compared.
         */
        private int getPostfix(String version)
        {
            return Integer.parseInt(version.substring(version.length() - 3));
        }

        /**
         * Возвращает файл с обновлением для купюроприемника с моделью
         * <code>type</code> для части ПО <code>firmwareType</code><br/>
         * ПРИМЕЧАНИЕ: имена файлов обновлений начинаются с
         * <code>mei-{scn83|sc83}-firmwareType</code>, последние три символа
         * имени - номер версии<br/>
         * @param type модель купюроприемника
         * @return файл с обновлением
         * @throws Exception
         */
        private File getFirmwareFile(String type, String firmwareType)
                throws Exception
        {
            String number = null;
            String variant = null;
            String modelNamePrefix;
            // The device type is lowercased before matching, so the same patterns work for
            // upper-case model strings.
            if (type.toLowerCase().matches("sc(l|m|xl|)?83.*")) {
                modelNamePrefix = "mei-sc83";
            } else {
                if (type.toLowerCase().matches("scn(l|m|xl|)?83.*")) {
                    modelNamePrefix = "mei-scn83";
                } else {
                    throw new Exception("Unknown device type: " + type);
                }
            }
            // A firmwareType other than APP or BILLSET leaves number null, which fails below once
            // matching files exist.
            if (firmwareType.equals(APP)) {
                number = api.getAccessorApplicationPartNumber();
            }
            if (firmwareType.equals(BILLSET)) {
                number = api.getAccessorVariantPart();
                variant = api.getAccessorVariant();
            }
            // Builds the prefix mei-<model>-<firmwareType>, adding "-" and the lowercased variant
            // only for BILLSET; for example "mei-scn83-billset-<variant>".
            File[] files = updateFolder.listFiles(
                    new FirmwareFileNameFilter(modelNamePrefix
                    + "-" + firmwareType
                    + ((firmwareType == null
                    ? BILLSET == null
                    : firmwareType.equals(BILLSET)) ? "-" + variant.toLowerCase()
                    : "")));
            // Picks the file with the highest three-digit version. With a device part ending in
            // 105 and files versioned 103 and 107, 107 is chosen, and because 107 > 105 it is
            // returned; an equal or lower version raises UpToDateVersionException.
            if (files != null && files.length > 0) {
                File firmwareFile = files[0];
                for (int i = 1; i < files.length; i++) {
                    if (getPostfix(files[i]) > getPostfix(firmwareFile)) {
                        firmwareFile = files[i];
                    }
                }
                if (number == null) {
                    throw new Exception("Cant determine accessor part number");
                }
                if (getPostfix(firmwareFile) <= getPostfix(number)) {
                    throw new UpToDateVersionException("current " + firmwareType
                            + " v." + getPostfix(number)
                            + " is up to date. File v." + getPostfix(firmwareFile));
                }
                return firmwareFile;
            } else {
                throw new FileNotFoundException(firmwareType + " file not found");
            }
        }

        /**
         * Updates the application first, then the bill set. If neither file exists, the
         * single-file lookup by model is tried. A FileNotFoundException only marks a part as
         * missing; any other exception skips the remaining parts and is only logged.
         */
        public void update()
        {
            boolean firmwarenotfound = false;
            boolean cashnotfound = false;
            try {
                try {
                    updateConcrete(APP);
                } catch (FileNotFoundException ex) {
                    firmwarenotfound = true;
                }
                try {
                    updateConcrete(BILLSET);
                } catch (FileNotFoundException ex) {
                    cashnotfound = true;
                }
                if (firmwarenotfound && cashnotfound) {
                    try {
                        updateConcrete("");
                    } catch (FileNotFoundException ex) {
                        //ничего
                    }
                }
            } catch (Exception ex) {
                logger.error("Updating interrupted");
            }
        }

        private void updateConcrete(String firmwareType) throws Exception
        {
            long startTime = System.currentTimeMillis();
            // если что, определим id нашего устройства.
            String iddevice = "<unknown device>";

            RandomAccessFile raf = null;
            int blockNumber;
            // The copy, named mei-tmp-<firmwareType>, lets a later run resume from the block the
            // device last acknowledged even if the original file changes.
            File firmwareFileCopy = new File(updateFolder, "mei-tmp-" + firmwareType);
            try {
                EbdsStatus status = api.poll();
                // The device is still in download mode, so this resumes rather than starts.
                // iddevice stays "<unknown device>" on this path.
                if (status.isByte4Bit1()) {
                    logger.info("Restore updating " + firmwareType);
                    if (!firmwareFileCopy.exists()) {
                        logger.error("The file to restore " + firmwareType
                                + " does not exist in " + updateFolder.getAbsolutePath());
                        // Пауза перед следующим циклом
                        ThreadUtil.sleep(15000);
                        return;
                    }
                    
                    byte[] extendedData = status.getExtendedData();
                    // The first four extended-data bytes are combined as 4-bit digits: bytes 0, 1,
                    // 2, 3 give 0x0123 = 291, and the increment resumes at block 292.
                    blockNumber =
                            (extendedData[0] << 12 | extendedData[1] << 8 |
                            extendedData[2] << 4 | extendedData[3]) & 0xFFFF;
                    blockNumber++;
                    raf = new RandomAccessFile(firmwareFileCopy, "r");
                    logger.info("Download firmware from file: " + firmwareFileCopy.getAbsolutePath());
                    if ((raf.length() % BLOCK_LENGTH) != 0) {
                        throw new Exception("Data size is not a multiple of 32");
                    }
                } else {
                    // A fresh download copies the chosen file to the resume copy before streaming
                    // starts, so an interruption after this point can be restored.
                    blockNumber = 0;
                    String type = api.getAccessorType();
                    if (type == null) {
                        throw new Exception("Unknown device type: null");
                    }
                    type = type.toLowerCase();
                    iddevice = type + " " + api.getValidatorInfo().getFirmware().toLowerCase();

                    // Узнаем имя файла обновления
                    File firmwareFile =
                            "".equals(firmwareType) ? getFirmwareFile(type) : getFirmwareFile(type, firmwareType);
                    logger.info("Download firmware from file: " + firmwareFile.getAbsolutePath());
                    FileUtils.copyFile(firmwareFile, firmwareFileCopy);
                    raf = new RandomAccessFile(firmwareFile, "r");
                    if ((raf.length() % BLOCK_LENGTH) != 0) {
                        throw new Exception("Data size is not a multiple of 32");
                    }
                    api.startDownloadFirmware();
                }
                
                logger.info("Trying to set max boud rate");
                
                // The saved parameters are read before the port is changed, so the finally block
                // below can restore the original speed. A null result keeps the current speed and
                // uses the slow searcher.
                SerialParams maxParams = api.setMaxBaudRate();
                SerialParams oldSerialParams = port.getParams();
                BlockSearcher searcher;
                if (maxParams != null) {
                    port.close();
                    port.putParams(maxParams);
                    port.open();
                    searcher = new FastBlockSearcher(api, logger);
                    logger.info("Fast download mode enabled");
                } else {
                    searcher = new SlowBlockSearcher(api, logger);
                    logger.info("Can't to set max boud rate, use slow download mode");
                }
                searcher.setFile(raf);
                int countBlocks = searcher.getBlockCount();
                int countErrors = 0;
                logger.info("countBlocks: " + countBlocks);
                logger.info("blockNumber: " + blockNumber);
                
                // A resume position beyond the file's block count, for example after the copy was
                // replaced by a shorter file, restarts from block 0.
                if (blockNumber > countBlocks) {
                    blockNumber = 0;
                }
                Exception error = null;
                try {
                    ThreadUtil.sleep(50);
                    // downloadBlock returns the next block to send, or a negative code for the
                    // block to retry: -6 means retry block 5. Ten consecutive negative results end
                    // the download mode and abort, and any success resets the count.
                    for (; blockNumber < countBlocks; ) {
                        blockNumber = searcher.downloadBlock(blockNumber);
                        if (blockNumber < 0) {
                            if (++countErrors >= 10) {
                                api.finishDownloadFirmware();
                                throw new Exception("Device sends more than 10 consecutive errors");
                            }
                            blockNumber = -blockNumber - 1;
                        } else {
                            countErrors = 0;
                        }
                        logger.info("Loaded " + blockNumber + "/" + countBlocks);
                    }
                } catch (Exception ex) {
                    error = ex;
                } finally {
                    logger.info("Resetting serial params");
                    port.close();
                    port.putParams(oldSerialParams);
                    port.open();
                    if (error != null) {
                        throw error;
                    }
                }
                logger.info("sleep 20s...");
                // After 20 s the device is polled once per second until it leaves download mode.
                ThreadUtil.sleep(20000);
                // Ожидаем пока устройство не обновится
                for (;;) {
                    if (api.poll().isByte4Bit1()) {
                        logger.info("sleep 1s...");
                        ThreadUtil.sleep(1000);
                    } else {
                        break;
                    }
                }
                String message = "updating time: " + ((System.currentTimeMillis() - startTime) / 1000) + " sec";
                logger.info(message);
                listener.onSuccess(iddevice + ": " + message);

                // Удаляем файл для восстановления
                if (firmwareFileCopy.exists()) {
                    raf.close();
                    FileUtils.deleteQuietly(firmwareFileCopy);
                }

                api.finishDownloadFirmware();

            } catch (FileNotFoundException ex) {
                logger.error(iddevice + ": " + ex.getMessage());
                listener.onFailure(iddevice + ": " + ex.getMessage());
                throw ex;
            } catch (UpToDateVersionException ex) {
                logger.info(iddevice + ": ", ex);
                listener.onSuccess(iddevice + ": " + ex.getMessage());
                return;
            } catch (Exception ex) {
                logger.error(iddevice + ": ", ex);
                listener.onFailure(iddevice + ": " + ex.getMessage());
                throw ex;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }
    /**
     * Raised by getFirmwareFile when the newest file's version is not higher than the device's,
     * which callers treat as nothing to install.
     */
    class UpToDateVersionException extends Exception
    {

        public UpToDateVersionException(String message)
        {
            super(message);
        }
    }
    
    /**
     * Used for update tasks that run() creates itself and for UpdateFile; it logs an empty line
     * and does not use the message.
     */
    class LocalUpdateFirmwareListener implements MessageListener
    {

        @Override
        public void onSuccess(String string)
        {
            logger.info("");
        }

        @Override
        public void onFailure(String string)
        {
            logger.info("");
        }
    }

    /**
     * Класс содержит методы для быстрого определения версии файла
     * обновления {app: <version>, billset: <version>}
     */
    class UpdateFile
    {

        private final LocalValidatorUpdateTask updt;
        private final String type;

        /**
         * The task instance is used only for its lookup methods, with the default firmware folder.
         */
        public UpdateFile(String type)
        {
            this.type = type;
            updt = new LocalValidatorUpdateTask(new File(PathUtils.getFirmwaresPath()),
                    new LocalUpdateFirmwareListener());
        }

        /**
         * Возвращает информацию об обновлении (app, billset версия).<br/>
         * Если null, то файлы обновления не найдены, иначе обновляем
         * информацию об устройстве.
         */
        public String getVersionInfo()
        {
            // Returns, for example, "App: 107 BillSet: 12"; if only the bill set has an update,
            // the string starts with a space. The lookups ask the device for part numbers, so this
            // also communicates with it.
            File updFileApp = null;
            File updFileBillSet = null;
            try {
                logger.info("Try to find app. Type: " + type);
                updFileApp = updt.getFirmwareFile(type, APP);
            } catch (Exception ex) {
                logger.info("App file not found");
            }
            try {
                logger.info("Try to find billset. Type: " + type);
                updFileBillSet = updt.getFirmwareFile(type, BILLSET);
            } catch (Exception ex) {
                logger.info("Billset file not found");
            }
            if (updFileApp == null && updFileBillSet == null) {
                return null;
            }
            String updFileStr = "";
            if (updFileApp != null) {
                updFileStr += "App: " + updt.getPostfix(updFileApp);
            }
            if (updFileBillSet != null) {
                updFileStr += " BillSet: " + updt.getPostfix(updFileBillSet);
            }
            return updFileStr;
        }
    }
}
