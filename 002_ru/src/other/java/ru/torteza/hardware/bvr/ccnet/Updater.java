/*
 * Flashes firmware onto an acceptor through Api and checks whether newer firmware is available.
 * All file work is under the "ccnet" subfolder of the firmware path. checkFirmwareUpdate compares
 * a version file with the device part number and stores the result in DeviceInfo. update makes the
 * same comparison against a fixed version file and then calls onlyLoad, which switches the device
 * to update mode, parses the image, writes each block with retries, ends update mode and resets
 * the device.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.util.ByteUtils;

class Updater {


    public static final String FWFOLDER = "ccnet";
    private static final String SM_MODEL = "sm";
    private static final String SSF_FW = ".ssf";
    private static final String SSF_VERSION = "_ssf.version";
    private final Api api;
    private final Logger log;


    public Updater(Api api, Logger log) {
        this.api = api;
        this.log = log;
    }

    public boolean isSupportFwUpdate(CcnetInfo ci) {
        // Only the model string "SME" is supported, and a null identification is not.
        return ci != null && "SME".equals(ci.getModel());
    }

    public void checkFirmwareUpdate(DeviceInfo deviceInfo) throws IOException {
        CcnetInfo ci = api.identification();
        if ( isSupportFwUpdate(ci) ) {
            log.info("Search newest firmwares");
            try {
                File path = new File(Hardware.getFirmwarePath(), FWFOLDER);
                if (path.exists()) {
                    String devVersion = ci.getPartNumber().trim();
                    log.info("");
                    // The version file is chosen by the first two characters of the part number,
                    // in lower case, plus "_ssf.version".
                    File v = new File(path, ci.getPartNumber().trim().substring(0, 2).toLowerCase() + SSF_VERSION);
                    if (v.canRead()) {
                        String vContent = FileUtils.readFileToString(v, Charset.defaultCharset()).trim();
                        log.info("Versions: device="+devVersion+", file="+vContent);
                        // vContent может заканчиваться на номер детали
                        deviceInfo.setHasUpdate( ! vContent.endsWith(devVersion));
                        List<String> fws = new LinkedList<>();
                        fws.add(vContent);
                        deviceInfo.setUpdateList(fws);
                    }
                }
            } catch (IOException ex) {
                log.error("Error on search newest firmwares", ex);
            }
        }
    }

    public void onlyLoad() throws IOException, InterruptedException, UpdateFailureException {
        File path = new File(Hardware.getFirmwarePath(), FWFOLDER);
        if (!path.exists()) {
            throw new UpdateFailureException("Update directory not found: " + path.getAbsolutePath());
        }
        try{
            // The update status is read and logged but does not affect the steps that follow.
            int us = api.getUpdateStatus();
            log.info("Update status: " + ByteUtils.intToHexByte(us));
            if (api.updateStart()){ 
                log.info("Updating mode activated");
            }else{
                throw new UpdateFailureException("Updating mode not activated");
            }
            Thread.sleep(1000);
            // Subtraction binds tighter than the shift, so this is 2 << (n-1), which equals 2 to
            // the power n. A reported value of 8 gives 256, the only size accepted below.
            int blockSize =  ( 2<<api.getBlockSize()-1 );
            log.info("Block size: " + blockSize);
            
            
            
            if (blockSize == 256){
                log.info("Type of card: ssc");
            }else{
                throw new UpdateFailureException("Unknown type of card with block size: " + blockSize);
            }
            
            
            File fileSource = new File(path, SM_MODEL + SSF_FW);
            
            if(!fileSource.exists()){
                throw new UpdateFailureException("Source file not found: " + fileSource.getAbsolutePath());
            }
            
            List<UpdateBlock> blocks = UpdateParser.parse(fileSource,blockSize);
             
            int curentBlock = 0;
            Thread.sleep(1000);
            log.info("Write updating...");
            for(UpdateBlock data : blocks){
                // Each block gets up to five writes, with 0xE0 as the only success reply and 500
                // ms between attempts. A fifth failure aborts the whole flash.
                for (int i = 0; i<5; i++){
                    int responce = api.writeUpdating(data.buildRequest());
                    if(responce == 0xe0){
                        log.info("Responce for block " + curentBlock + "/" + blocks.size() + ", attempt" + (i+1) + ": ok");
                        curentBlock++;
                        break;
                    }else{
                        log.info("Responce for block " + curentBlock + "/" + blocks.size() + ", attempt" + (i+1) + ": error");
                        if(i<4){
                            Thread.sleep(500);
                        }else{
                            throw new UpdateFailureException("Error writet updating to memory");
                        }
                    }
                }
            }
            
            Thread.sleep(1000);
            
            
            
            // Ending update mode must also answer 0xE0. After that, the code waits 15 s before the
            // reset.
            if(!(api.updateEnd() == 0xe0)){
            throw new UpdateFailureException("Stop updating mode error");
            }
            log.info("Stop updating mode: ok");
            log.info("Expect the device 15 seconds");
            Thread.sleep(15000);
            log.info("Restarting device");
            api.reset();
        }catch(UpdateFailureException ex){
            log.error("Erron on update", ex);
            api.updateEnd();
            throw ex;
        }finally {
            // The finally block resets the device on every exit, so after a successful flash the
            // device is reset twice.
            Thread.sleep(500);
            api.reset();
        }
        
        
    }
    
    public void update() throws IOException, InterruptedException, UpdateFailureException{
        CcnetInfo ci = api.identification();
        log.info("Model info: " + ci);
        if (!isSupportFwUpdate(ci)) {
            throw new UpdateFailureException("Device is not support firmware update");
        }
        // Unlike checkFirmwareUpdate, this always reads the fixed "sm_ssf.version" file. A missing
        // file raises an IOException from readFileToString.
        String version = FileUtils.readFileToString(new File(new File(Hardware.getFirmwarePath(), FWFOLDER), SM_MODEL + SSF_VERSION),
                Charset.defaultCharset()).trim();
        // The device is flashed only when the file content does not end with its part number.
        // Otherwise the method returns without touching the device.
        if(version.endsWith(ci.getPartNumber().trim())){
            log.info("Device has some firmware, update is not required");
            return;
        }
        log.info("Try to update firmware from=" + ci.getFirmware() + " to=" +version);
        onlyLoad();
    }
}
