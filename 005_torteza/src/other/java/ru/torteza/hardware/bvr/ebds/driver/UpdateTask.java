/*
 * Updates an EBDS bill validator's firmware over its serial link. update calls runImpl, which
 * either loads the working copy in mei-tmp again when the device already reports download mode, or
 * picks the newest app and bill-set images that are newer than the device's own versions, copies
 * each one to mei-tmp and starts a download for it. speedUp then tries up to three times to raise
 * the baud rate and send the image in 64-byte blocks, falling back to 32-byte blocks when the
 * device gives no fast port settings. Connector retry settings and port parameters change during a
 * load and are put back afterwards, and the product lookup is cached in version.
 */
package ru.torteza.hardware.bvr.ebds.driver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.ebds.Api;
import ru.torteza.hardware.bvr.ebds.EbdsVersion;
import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public class UpdateTask {
    
    /**
     * Every image length must be a multiple of this size (see checkFile); standard loads send
     * blocks of this size and fast loads use it for a final half block.
     */
    private static final int STANDART_BLOCK_LENGTH = 32;
    private static final int FAST_BLOCK_LENGTH = 64;
    
    /**
     * Wait after the last block before the device state is polled, shorter after a fast load.
     */
    private static final long STD_FINAL_SLEEP = 60_000;
    private static final long FAST_FINAL_SLEEP = 20_000;
    private static final long FINAL_POLL_SLEEP = 1_000;
    /**
     * Limit on wrong block replies in a row; a good reply sets the count back to zero.
     */
    private static final int MAX_BLOCK_ERRORS = 10;

    /**
     * Read buffers reused for every block, one per block size, so no array is allocated per block.
     */
    private final byte[] block32 = new byte[STANDART_BLOCK_LENGTH];
    private final byte[] block64 = new byte[FAST_BLOCK_LENGTH];
        
    private EbdsVersion version;
    /**
     * 9600 baud, 7 data bits, 1 stop bit, even parity; fastLoad returns the port to these settings
     * after a high-speed load.
     */
    private final SerialParams defParams = new SerialParams(9600, DataBits.Seven, StopBits.One, Parity.Even);
    /**
     * Working copy of the image being loaded, kept on disk so runImpl can load it again while the
     * device is still in download mode.
     */
    private final File TMP = new File(Hardware.getFirmwarePath(), "mei-tmp");
    private final Api api;
    private final Logger log;
    
    public UpdateTask(Api api, Logger log){
        this.api=api;
        this.log=log;
    }
    
    /**
     * Catches only IOException and InitException. On success the listener gets the elapsed
     * milliseconds, on failure the exception message, and a null listener is allowed.
     */
    public void update(UpdateListener listener){
        try {
            log.info("-----------------------------------------------------------------------------------------");
            log.info("Start ebds firmware update");
            long t=System.currentTimeMillis();
            runImpl();
            log.info("Success");
            if (listener!=null) listener.onSuccess(System.currentTimeMillis()-t);
        } catch (IOException | InitException ex) {
            log.error("Erron on update firmware",ex);
            if (listener!=null) listener.onError(ex.getMessage());
        }
    }
    
    /**
     * Returns null when no file in the firmware directory has a higher version than the device's
     * application id.
     */
    public File getNewestAppFile() throws InitException, IOException{
		String fwBase = getFirmwareBase();
		String appId = api.getAccessorApplicationId();
		File file = getNewestFile(fwBase + "-app", getVersion(appId));
		log.info("    App version: " + appId + "->" + file);
		return file;
    }
    
    public File getNewestBillSetFile() throws InitException, IOException{
		String fwBase = getFirmwareBase();
		String variantId = api.getAccessorVariantId();
		String variantName=api.getAccessorVariant();
		// The variant name, lower-cased, becomes part of the file prefix, so each currency set has
		// its own file series.
		File file = getNewestFile(fwBase + "-billset-" + variantName.toLowerCase(), getVersion(variantId));
		log.info("    Billset version: " + variantId + ", currencies: "+variantName+"->" + file);
		return file;
    }
    
    private void runImpl() throws IOException, InitException {
        // A download is still pending on the device, so mei-tmp is sent without asking for a new
        // download; if mei-tmp is missing or has a bad size, checkFile raises InitException.
        if (api.isDownloadMode()) {
			speedUp(TMP);
        }else{
			log.info("    Firmware path: " + Hardware.getFirmwarePath().getAbsolutePath());
			// Both files are chosen before either load starts; the application image goes first,
			// and a null file means that part is already current.
			File appFw=getNewestAppFile();
			File billsetFw=getNewestBillSetFile();
			if (appFw!=null) startUpdate(appFw);
			if (billsetFw!=null) startUpdate(billsetFw);
                log.info("The device is updated");
        }
    }

    private void startUpdate(File file) throws IOException, InitException {
        log.info("----------------------------");
	// Copying first means startDownloadFirmware is called only after the image is in mei-tmp.
	FileUtils.copyFile(file, TMP);
        log.info("Try to start download: "+file.getName());
        if (!api.startDownloadFirmware()) throw new InitException("Can't run update process");
        speedUp(TMP);
    }

    /**
     * Three tries, and only the failure of the third is rethrown. The finally block restores the
     * slower retry settings after every try, whether it succeeded or not.
     */
    private void speedUp(File file) throws IOException, InitException{
        log.info("Try to speed up");
        for (int i=0;i<3;i++){
            log.info("    Try №"+i);
            try{
                // Fewer and shorter connector retries while loading, so a lost block reply reaches
                // the block loop quickly.
                setFastParams();
                // A non-null result gives the port settings the device switched to; the local port
                // must follow before any fast block is sent.
                SerialParams sp=api.setMaxBaudRate();
                if (sp!=null) {
                    log.info("Select fast mode, port params: "+sp);
                    api.getPort().setParams(sp);
                    fastLoad(file);
                } else {
                    log.info("Device is not support fast mode, standart mode is used ");
                    stdLoad(file);
                }
                return;
            } catch (IOException | InitException ex){
                if (i==2) throw ex;
            }finally{
		setSolidParams();
            }
        }
    }

    private void stdLoad(File file) throws InitException, IOException {
        checkFile(file);
        // checkFile guarantees an exact multiple, so there is no partial block; a 4096-byte file
        // gives 128 blocks.
        int count = (int) (file.length() / STANDART_BLOCK_LENGTH);
	int countErrors = 0;
        int bn = 0;
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (bn < count) {
                    raf.seek(bn * STANDART_BLOCK_LENGTH);
                    raf.read(block32,0,32); // TODO: addon - read and compare checksum!
                    // The device returns the number of the block it expects next. Any other value
                    // is logged and counted, and the loop continues from that number, so returning
                    // bn makes the same block go again, until too many errors come in a row.
                    int nextBlock = api.blockDownloadFirmware(bn, block32);
                    if (nextBlock != bn + 1) {
                                    log.error("Error on block download, next block="+nextBlock);
                                    if (++countErrors > MAX_BLOCK_ERRORS) throw new InitException("Too many errors on block download");
		    } 
                    // Resets only on the expected reply, so the limit counts failures in a row,
                    // not in total.
                    if (nextBlock == bn + 1) countErrors = 0;
                    bn = nextBlock;
                if (bn % 40 == 0) {
                    log.info("Loaded "+bn+"/" + count);
                }
            }
            // After the last block the device is given time, then polled once a second until it
            // leaves the flash-download state.
            log.info("Download success. Sleep " + STD_FINAL_SLEEP + "ms...");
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
            log.info("Finish: " + api.finishDownloadFirmware());
        }        
    }
    
    private void fastLoad(File file) throws InitException, IOException {
        checkFile(file);
        // The length is a multiple of 32 but not always of 64: 4128 bytes gives 64 full blocks
        // plus 32 bytes left over, so count is 65 and block 64 is sent from block32.
        boolean shortBlock = (file.length() % FAST_BLOCK_LENGTH) != 0;
        int count = (int) (file.length() / FAST_BLOCK_LENGTH + (shortBlock ? 1 : 0));
        int errCount = 0;
        int bn = 0;
        log.info("Block count: " + count);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            while (bn < count) {
                    raf.seek(bn * FAST_BLOCK_LENGTH);
                    byte[] data;
                    if ((bn == count - 1) && shortBlock) {
                            log.info("Load short block");
                            data = block32;
                            raf.read(data, 0, STANDART_BLOCK_LENGTH);
                    } else {
                            data = block64;
                            raf.read(data, 0, FAST_BLOCK_LENGTH);
                    }
                    
                int nextBlock = api.fastBlockDownloadFirmware(bn, data);
                // Same rule as stdLoad: the loop follows the device's next block number, and too
                // many wrong replies in a row end the load.
                if (nextBlock != bn + 1) {
                    errCount++;
                    log.error("Error on block download, next block="+nextBlock);
                    if (errCount > MAX_BLOCK_ERRORS) throw new InitException("Too many errors on block download");
                } else {
                    errCount = 0;
                }
                bn = nextBlock;
                Thread.sleep(5);
                if (bn % 20 == 0) {
                    log.info("Loaded "+bn+"/" + count);
                }
            }
            // The port goes back to the default settings before the wait and the state polling.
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
            // Set again here so the port leaves fast mode on every exit path, including a thrown
            // block error.
            api.getPort().setParams(defParams);// go back
            log.info("Finish: " + api.finishDownloadFirmware());
        }
    }    
    
    /**
     * Names must be the prefix, a dash and three digits, such as mei-sc83-app-045. Three-digit
     * strings compare in numeric order, so with device version 043 the files 041 and 043 are
     * skipped, 044 and 045 qualify, and the greatest name, 045, wins. Returns null if the firmware
     * path is absent, is not a directory or holds no newer file. The chosen file must pass
     * checkFile, and the prefix goes into the regular expression as it is.
     */
    private File getNewestFile(String prefix, String version) throws InitException {
        File res = null;
	if ((Hardware.getFirmwarePath() != null) && (Hardware.getFirmwarePath().isDirectory())) {            
            for (File f : Hardware.getFirmwarePath().listFiles()) {
                String n = f.getName();
                if (n.matches(prefix + "-\\d{3}")) {
                    if (n.substring(n.length() - 3).compareTo(version) > 0) {
                        if ((res == null) || (f.getName().compareTo(res.getName()) > 0)) {
                            res=f;
                        }
                    }
                }
            }
            if (res!=null) checkFile(res);
        }
        return res;
    }    

    /**
     * Asks for the accessor type only on the first call and caches it in version; synchronized
     * stops two callers from both doing that. The product maps to a file name base, and any other
     * product raises InitException.
     */
    private synchronized String getFirmwareBase() throws InitException, IOException {
        if (version==null) {
            version=new EbdsVersion(api.getAccessorType());
        }
        if (version.getProduct()==EbdsVersion.Product.SC) return "mei-sc83";
        else if (version.getProduct()==EbdsVersion.Product.SC_ADVANCE) return "mei-scn83";
        else throw new InitException("Unknown device type: "+version.getVersion());
    }

    /**
     * Accepts exactly nine digits and keeps the last three: 123456045 gives 045, which
     * getNewestFile compares with file suffixes.
     */
    private String getVersion(String firmware) throws InitException {
        if (firmware.matches("\\d{9}")) {
            return firmware.substring(6);
        }else{
            throw new InitException("Wrong version format: "+firmware);
        }
    }
    
    private void checkFile(File file) throws InitException{
        // A zero-length regular file passes, leaving zero blocks to send.
        if (!file.isFile() || ((file.length() % STANDART_BLOCK_LENGTH)!=0)) {
            throw new InitException("File "+file.getName()+" has wrong size=" + file.length()+", Data size is not a multiple of "+STANDART_BLOCK_LENGTH);
        }
    }

    /**
     * Retry settings used outside block loading: three attempts, 2000 ms apart.
     */
    private void setSolidParams(){
        api.getConnector().setAttempts(3);
        api.getConnector().setAttemptsPause(2000);
    }
    
    private void setFastParams(){
        api.getConnector().setAttempts(2);
        api.getConnector().setAttemptsPause(100);
    }
    
}
