/*
 * Drives a bill validator over a serial port by polling its status in a loop and reacting to each
 * change of state. runLoop first loads the channel-to-denomination table for the configured
 * currency. On each pass it then reads a GptStatus, turns acceptance on or off to follow isActive,
 * and handles escrow, stacking, rejection and fault flags only on the pass where each flag first
 * appears. The first pass, and every pass after an IOException, runs noOp, which resets and
 * configures the device and publishes its model and serial. The canStake flag carries the accept
 * decision from the escrow pass to the stacked pass.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.dev.acceptor.AcceptorState;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class Gpt22Validator extends CashAcceptorDriver {

    private static final String VERSION = "2.0.0";
    
    /**
     * Command layer on the same serial port given to the superclass; it is closed after any
     * IOException and set up again through noOp on the next pass.
     */
    private final GptCommands api;
        
    private final Logger log;
    private final String currency;
    
    /**
     * Keyed by the channel number that GptStatus.getChannel extracts; replaced at the start of
     * runLoop, before the first noOp call, which reads its values to describe the device.
     */
    private Map<Integer,Denomination> denominations = new HashMap<>();

    
    public Gpt22Validator(SerialPort port, Serializator szt, String currency, Logger log) {
        super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), port, szt,  log);
        this.api=new GptCommands(port,log);
        this.currency=currency;
        this.log=log;        
    }
    
    @Override
    protected final int getBoxNumber() {
        return 1000;
    }

    @Override
    protected final void runLoop() throws InterruptedException {
        GptStatus status;
        // Null means the device has not been set up since start or since the last IOException; it
        // also makes every flag handler below treat its flag as newly set.
        GptStatus lastStatus=null;
        // Set when an escrowed bill is accepted and cleared once that bill is credited on the
        // stacked pass; without it, a stacked report with no accept from this loop would still be
        // credited.
        boolean canStake=false;
                
        // Loaded before the loop so that denominationOf and noOp see the table from the first
        // pass.
        denominations = loadDenominationTable(currency);
        // The loop ends when the thread is interrupted, either through this check or through an
        // InterruptedException from pause or sleep, which runLoop does not catch.
        while (!Thread.currentThread().isInterrupted()){
            pause(250);
            try {                
                if(lastStatus==null){                    
                    log.info("Try to open port");
                    noOp();
                }
                
                status=api.getStatus();                
                // Устройство активно? Если нет, то переводим состояние
                // в выключено
                if(isActive()){
                    if(!status.isIdling()){
                        log.info("Enable hardware");
                        api.setChannelMask(0xFFFF);
                    }
                }else{
                    if(status.isIdling()){
                        log.info("Disable hardware");
                        api.setChannelMask(0);
                    }
                }
                // GptStatus.equals compares only the three status bytes, so a change in the
                // barcode alone does not produce a new log entry.
                if(!status.equals(lastStatus))                    
                    api.logStatus(status);
                
                // Статусы. Производим только при изменении (и сравнении с предыдущим).
                if(status.isIdling()){
                    // Each handler below runs once per transition, when the previous status was
                    // missing or lacked the same flag. Several flags can be set in one status, and
                    // their handlers then run in this order within one pass.
                    if(lastStatus==null||!lastStatus.isIdling()){
                        log.info("Idling");
                        setStateCode(0);
                    }
                }
                if(status.isAccepting()){
                    if(lastStatus==null||!lastStatus.isAccepting()){
                        log.info("Accepting");
                        pauseRandom(1);
                        // Holds this pass for 2000 ms on entering the accepting state, so the next
                        // poll comes later than the usual pause.
                        Thread.sleep(2000);
                    }
                }
                if(status.isEscrow()){
                    if(lastStatus==null||!lastStatus.isEscrow()){
                        // recordResult(false) is called when escrow starts, and recordResult(true)
                        // follows once the bill is rejected here or later reported stacked.
                        recordResult(false);
                        log.info("Escrow position");
                        // The channel comes from the low five bits of the first status byte; a
                        // channel with no table entry yields null, which is then passed to
                        // canAccept.
                        Denomination denomination=denominationOf(status);                        
                        if(canAccept(denomination)){
                            log.info("Stack bill...");
                            canStake=true;
                            api.accept();
                        }else{
                            api.reject();
                            recordResult(true);
                        }
                    }
                }
                if(status.isStacking()){
                    if(lastStatus==null||!lastStatus.isStacking()){
                        log.info("Stacking");
                    }
                }
                if(status.isStacked()){
                    if(lastStatus==null||!lastStatus.isStacked()){
                        log.info("Stacked");
                        setState(new AcceptorState(0));
                        if(canStake){
                            // The denomination is read again from the stacked status, whose first
                            // byte carries the channel in the same low five bits.
                            processDenomination(denominationOf(status));
                            pauseRandom(7);
                            canStake=false;
                        }else{
                            log.error("Flag CanStack is not set, Can't add bill");
                        }
                        recordResult(true);
                    }                    
                }
                if(status.isReturning()){
                    if(lastStatus==null || !lastStatus.isReturning()){
                        log.info("Returning");
                    }
                }                
                if(status.isReturned()){
                    if(lastStatus==null || !lastStatus.isReturned()){
                        log.info("Returned");
                    }
                }
                if(status.isCheated()){
                    if(lastStatus==null || !lastStatus.isCheated()){
                        log.info("Cheated");
                        applyUnstableFlag(0);
                    }
                }
                if(status.isRejected()){
                    if(lastStatus==null||!lastStatus.isRejected()){
                        // getRejectCode cannot return null inside this branch, because it checks
                        // the same rejected flag.
                        int rc=status.getRejectCode();
                        log.info("Rejected, code: "+ByteUtil.toHexByte(rc)+", cause: "+GptCommands.getRejectMessage(rc));
                        pauseRandom(2);
                        // Reject codes 7, 8, 12 and 18 lead to applyUnstableFlag(2); any other
                        // code, for example 3, leads to applyUnstableFlag(3).
                        if(rc!=7&&
                                    rc!=8&&
                                    rc!=12&&
                                    rc!=18)
                            applyUnstableFlag(3);
                        else
                            applyUnstableFlag(2);
                    }
                }
                if(status.isJammed()){
                    if(lastStatus==null||!lastStatus.isJammed()){
                        log.info("Jammed");
                        // State codes set by this loop are 3 for a jam and 1 for a full stacker;
                        // the idling handler and noOp set 0.
                        setStateCode(3);
                    }
                }
                if(status.isStackerFull()){
                    if(lastStatus==null||!lastStatus.isStackerFull()){
                        log.info("StackerFull");
                        setStateCode(1);
                    }
                }
                if(status.isPowerOn()){
                    if(lastStatus==null||!lastStatus.isPowerOn()){
                        log.info("Power on");
                    }
                }
                if(status.isPowerOnWithBill()){
                    if(lastStatus==null||!lastStatus.isPowerOnWithBill()){
                        log.info("Power on with bill");
                    }
                }
                if(status.isInhibit()){
                    if(lastStatus==null||!lastStatus.isInhibit()){
                        log.info("Inhibit");
                        // A device-reported inhibit is cleared once per transition; noOp also
                        // clears it during setup.
                        api.setInhibit(false);
                    }
                }
                // Saved only after a pass completes without an IOException, so that the next pass
                // compares against a complete status.
                lastStatus=status;
                this.onSuccess();
            } catch (IOException ex) {
                // Any IOException drops the connection: lastStatus becomes null, so after
                // pauseWithJitter(500, 500) and api.close the next pass repeats the noOp setup.
                this.onError(ex);
                this.pauseWithJitter(500, 500);
                lastStatus=null;
                api.close();
            }
        }
    }
    
    

    /**
     * Returns null when the channel has no table entry, or when the status holds neither escrow
     * nor stacked, since getChannel then returns null and HashMap.get(null) finds nothing unless a
     * null key was stored.
     */
    private Denomination denominationOf(GptStatus status) {
        return denominations.get(status.getChannel());
    }
    
    /**
     * Resets the device, waits 3500 ms after activate before the next command, then configures it.
     * Setup ends with channel mask 0, so nothing is accepted until runLoop sees isActive and
     * widens the mask. It must run after the denomination table is loaded, because the published
     * cash info is built from it.
     */
    private void noOp() throws IOException, InterruptedException {
        // Инициализация
        log.info("------------------------------------------------------------------------");
        log.info("Reset");
        api.activate();
        Thread.sleep(3500);
        log.info("Success");
        api.setMode(3);
        api.setRequireMode(false);
        api.setInhibit(false);
        api.setChannelMask(0);        
        // Получение паспорта устройства
        log.info("--------------------------");
        log.info("Bill validator info:");                    
        SimpleCashInfo cashInfo=new SimpleCashInfo();
        cashInfo.addDenominations(denominations.values());
        DeviceInfo info=buildDeviceInfo("Aurora", 
                "GPT", VERSION, cashInfo);
        // The firmware field is filled from api.getModel, and the log line below prints it as the
        // program revision.
        info.setFirmware(api.getModel());
        info.setSerial(api.getSerialNumber());        
        setStateCode(0);
        log.info("Serial: "+info.getSerial());
        log.info("Program revision: "+info.getFirmware());
        log.info("---");
        updateInfo(info);
    }

}
