/*
 * Drives a banknote validator over encrypted SSP in a polling loop: it connects through init,
 * pushes the inherited enable flag to the device, polls for status bytes, and turns them into
 * cash-storage updates, events and status notifications. A null nvApi means the link must be
 * rebuilt, and any exception clears it so the next pass reconnects. The inherited mutex is locked
 * when a note is read with no channel yet, and it is unlocked on outcome codes and on errors. init
 * must run before get, because get reads the banknote table that init loads.
 */
package ru.torteza.hardware.device.cashin.validator.itl;

import java.io.IOException;
import java.util.Arrays;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.Nv200Api;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.hardware.proto.essp.eSSPLayer;
import ru.torteza.hardware.proto.essp.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Driver extends Validator {

    private final SerialPort port;
    private final SSPApi api;
    /**
     * Encrypted command layer built by init. It is null until the link is up and is set back to
     * null after any failure, which makes the loop call init again.
     */
    private Nv200Api nvApi;
    private final DeviceInfo info;
    /**
     * Device setup read in init; its banknote array maps channel numbers to notes for get.
     */
    private ValidatorSetup setup;
    /**
     * Enable state last sent to the device. It is compared with the inherited enable flag so that
     * enable or disable commands go out only when that flag changes.
     */
    private boolean localEnabled;
    /**
     * Previous poll response. A response equal to it is skipped, so a status that repeats across
     * polls is acted on once.
     */
    private byte[] last;
    /**
     * Note resolved from the latest credit byte, added to cash storage when a stacked status
     * follows.
     */
    private CashUnit unit;

    public Driver(SerialPort port, DeviceType type) {
        super("cashin");
        this.port = port;
        this.info = new DeviceInfo(type);
        this.info.setVendor("ITL");
        this.info.setPort(port.getName());
        // The same SSPApi instance is opened again by init after each reconnect and closed in the
        // catch and finally blocks.
        this.api = new SSPApi(port, 0x00, log);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        log.info("Start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: " + info.getDeviceType());
        try {
            // The loop ends only when the thread's interrupt flag is set, either from outside or
            // by the catch below setting it again.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (nvApi == null) {
                        init();
                    }
                    // Example: when enable becomes true while localEnabled is false, enable() and
                    // setChannelInhibits(0xFF) are sent once and localEnabled becomes true. Later
                    // passes send nothing until enable changes again.
                    if (enable != localEnabled) {
                        if (enable) {
                            nvApi.enable();
                            nvApi.setChannelInhibits(0xFF);
                        } else {
                            nvApi.disable();
                            nvApi.setChannelInhibits(0x0);
                        }
                        localEnabled = enable;
                    }
                    byte[] data = nvApi.poll();
                    // Null, empty or unchanged responses fall through to the plain 200 ms sleep
                    // without touching any state.
                    if (data != null && data.length != 0 && !Arrays.equals(data, last)) {
                        last = data;
                        // One response can hold several status codes. Codes that carry a value
                        // consume the next byte by advancing i inside their case, so that byte is
                        // not read as a status. If such a code is the last byte, data[i] throws
                        // ArrayIndexOutOfBoundsException, and the catch handles it like a link
                        // error.
                        for (int i = 0; i < data.length; i++) {
                            switch (ByteUtils.toByte(data[i])) {
                                case 232:
                                    //в принцыпе можно не анализировать
                                    log.info("Disabled");
                                    mutex.unlock();
                                    // статус проинформировать, что готовность появилась
                                    notifyStatus(ValidatorStatus.Ok);
                                    break;
                                case 239://опрос дает состояние когда она удерживает банкнутту
                                    i++;
                                    int read = ByteUtils.toByte(data[i]);
                                    log.info("Read: " + read);
                                    // A value of 0 carries no channel, so it is kept away from
                                    // get, which would index -1. Only this branch raises Insert
                                    // and takes the mutex.
                                    if (read == 0) {
                                        log.info("Accepting");
                                        notifyEvent(Event.Insert);
                                        mutex.lock();
                                    } else {
                                        log.info("Accepting: " + get(read));
                                    }
                                    break;
                                case 238:
                                    i++;
                                    int credit = ByteUtils.toByte(data[i]);
                                    // Example: credit 2 makes get read banknotes[1], and unit
                                    // keeps that note until the next credit byte.
                                    unit = get(credit);
                                    log.info("Credit: " + credit + ", unit=" + unit);
                                    break;
                                case 204://с этим состоянием просто приостанавливаемся
                                    log.info("Stacking");
                                    break;
                                case 236:
                                    log.info("Rejected");
                                    mutex.unlock();
                                    notifyEvent(Event.CommonReject);
                                    int rcode = nvApi.getLastRejectCode();
                                    log.info("Reject cause: " + m.getRejectError(rcode));
                                    break;
                                case 237:
                                    log.info("Rejecting");
                                    mutex.unlock();
                                    break;
                                case 235:
                                    log.info("Stacked");
                                    log.info("Notify cash storage");
                                    // Adds whatever unit holds from the last credit byte. The
                                    // mutex is released only after storage and listeners have been
                                    // told.
                                    cashStorage.addCash(unit);
                                    notifyCash(unit);
                                    log.info("Bill stacked " + unit);
                                    mutex.unlock();
                                    break;
                                case 234:
                                    log.info("Safe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    mutex.unlock();
                                    break;
                                case 233:
                                    log.info("Unsafe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    mutex.unlock();
                                    break;
                                case 231:
                                    mutex.unlock();
                                    notifyStatus(ValidatorStatus.StackOverflow);
                                    break;
                                case 227:
                                    log.info("Box removed");
                                    break;
                                case 228:
                                    log.info("Box replaced");
                                    break;
                                case 230:
                                    i++;
                                    int fc = ByteUtils.toByte(data[i]);
                                    log.info("Fraud: " + fc);
                                    break;
                                case 225:
                                    i++;
                                    int clear_front = ByteUtils.toByte(data[i]);
                                    log.info("Note cleared front " + clear_front);
                                    break;
                                case 226:
                                    i++;
                                    int clear_box = ByteUtils.toByte(data[i]);
                                    log.info("Note cleared box: " + clear_box);
                                    break;
                                case 241:
                                    log.info("Slave reset");
                                    break;
                                default:
                                    log.error("Unknown state: " + ByteUtils.toByte(data[i]));
                            }
                        }
                        Thread.sleep(200);
                    } else {
                        Thread.sleep(200);
                    }
                } catch (Exception ex) {
                    // Catching InterruptedException clears the interrupt flag, so it is set again
                    // to stop the loop. The sleep below then throws at once and reaches the outer
                    // catch.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    mutex.unlock();
                    log.error(ex, ex);
                    // Clearing nvApi and localEnabled forces a full init and a fresh enable or
                    // disable push on the next pass, after the port is closed and a 1 s pause.
                    nvApi = null;
                    localEnabled = false;
                    api.close();
                    notifyStatus(ValidatorStatus.ConnectionError);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            log.debug("Stop thread");
            api.close();
        }
    }

    private void init() throws IOException, eSSPException, SSPException {
        log.info("Open port");
        // The order is needed: open and sync, set host protocol 6, then negotiate the encrypted
        // layer over the same SSPApi before building Nv200Api on it.
        api.open();
        log.info("Sync: " + m.get(api.sync()));
        log.info("Set protocol to 6: " + m.get(api.setHostProtocol(6)));
        log.info("Serial: " + api.getSerial());
        eSSPLayer el = api.createEncryptedLayer(SSPApi.ITL_KEY);
        nvApi = new Nv200Api(el, 0, 6, log);
        log.info("Get device setup:");
        setup = nvApi.getDeviceSetup();
        log.info("   Firmware: " + setup.getFirmvare());
        log.info("   Country: " + setup.getMainCountryCode());
        log.info("   Multiplier: " + setup.getMuliplier());
        log.info("   Proto: " + setup.getProto());
        log.info("   Secures: " + Arrays.toString(setup.getSecures()));
        log.info("   Banknotes: ");
        for (Banknote bn : setup.getBanknotes()) {
            log.info("      " + bn.toString());
        }
        log.info("-------");
    }

    private CashUnit get(int channel) {
        // Channels are 1-based, so channel 1 reads banknotes[0]. A channel of 0, or one beyond the
        // table length, throws ArrayIndexOutOfBoundsException.
        Banknote bn = setup.getBanknotes()[channel - 1];
        log.info("Banknote: " + bn);
        // The nominal is multiplied by 1.0 to build a double-valued Sum, so a nominal of 100 looks
        // up the unit for 100.0.
        return CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(1.0 * bn.getNominal()));
    }
}
