/*
 * Drives a banknote validator over unencrypted SSP in a polling loop. init opens a CRC-checked
 * SSPLayer on the raw port and starts the device disabled, and run then reconciles the inherited
 * enable flag, polls, and turns status bytes into cash-storage updates, listener events and status
 * changes. The inherited mutex is taken when a note is read with no channel yet and released on an
 * outcome code or a failure. Every mutex call goes through lock and unlock, which pair the calls
 * with the locked flag. A failure clears nvApi so the next pass reconnects through init.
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
import ru.torteza.hardware.proto.essp.Crc16;
import ru.torteza.hardware.proto.essp.Nv200Api;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPException;
import ru.torteza.hardware.proto.essp.SSPLayer;
import ru.torteza.hardware.proto.essp.ValidatorSetup;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.hardware.proto.essp.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class SspDriver extends Validator {

    private final SerialPort port;
    private final SSPApi api;
    /**
     * Plain SSP command layer, rebuilt by init whenever it is null; the catch in run clears it.
     */
    private Nv200Api nvApi;
    private final DeviceInfo info;
    private ValidatorSetup setup;
    /**
     * Device-side enable state. init sets it to false to match the disabled device, so the first
     * loop pass enables the device if the inherited flag asks for it.
     */
    private boolean localEnabled;
    /**
     * Last non-empty poll response. Identical follow-up responses are not dispatched again.
     */
    private byte[] last;
    /**
     * Note from the most recent credit byte; the stacked case adds it to cash storage.
     */
    private CashUnit unit;
    /**
     * True while this driver holds the inherited mutex through lock(). Every release in run goes
     * through unlock(), which reads this flag.
     */
    private boolean locked;

    public SspDriver(SerialPort port, DeviceType type) {
        super("cashin");
        this.port = port;
        this.info = new DeviceInfo(type);
        this.info.setVendor("ITL");
        this.info.setPort(port.getName());
        // This SSPApi is used only for the handshake queries in init and for closing the port.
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
            // Only an interrupt ends the loop; the catch sets the flag again when the exception
            // was InterruptedException.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (nvApi == null) {
                        init();
                    }
                    // Example: after init, localEnabled is false, so if enable is true the device
                    // is enabled and inhibits set to 0xFF on this first pass.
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
                    // A skipped response still waits 200 ms below, so the device is polled at that
                    // interval in either branch.
                    if (data != null && data.length != 0 && !Arrays.equals(data, last)) {
                        last = data;
                        // Value-carrying codes advance i to read their argument. A code in the
                        // last position makes data[i] throw, and the catch turns that into a
                        // reconnect.
                        for (int i = 0; i < data.length; i++) {
                            switch (ByteUtils.toByte(data[i])) {
                                case 232:
                                    //в принцыпе можно не анализировать
                                    log.info("Disabled");
                                    unlock();
                                    // статус проинформировать, что готовность появилась
                                    notifyStatus(ValidatorStatus.Ok);
                                    break;
                                case 239://опрос дает состояние когда она удерживает банкнутту
                                    i++;
                                    int read = ByteUtils.toByte(data[i]);
                                    log.info("Read: " + read);
                                    // A read value of 0 has no channel to resolve. Passing it to
                                    // get would index -1, so this branch only raises Insert and
                                    // locks.
                                    if (read == 0) {
                                        log.info("Accepting");
                                        notifyEvent(Event.Insert);
                                        log.info("Accepting1");
                                        lock();
                                        log.info("Accepting2");
                                    } else {
                                        log.info("Accepting: " + get(read));
                                    }
                                    break;
                                case 238:
                                    i++;
                                    int credit = ByteUtils.toByte(data[i]);
                                    // Example: credit 3 resolves banknotes[2], and unit keeps that
                                    // note until stacking or the next credit.
                                    unit = get(credit);
                                    log.info("Credit: " + credit + ", unit=" + unit);
                                    break;
                                case 204://с этим состоянием просто приостанавливаемся
                                    log.info("Stacking");
                                    break;
                                case 236:
                                    log.info("Rejected");
                                    unlock();
                                    notifyEvent(Event.CommonReject);
                                    int rcode = nvApi.getLastRejectCode();
                                    log.info("Reject cause: " + m.getRejectError(rcode));
                                    break;
                                case 237:
                                    log.info("Rejecting");
                                    unlock();
                                    break;
                                case 235:
                                    log.info("Stacked");
                                    log.info("Notify cash storage");
                                    // Storage and listeners receive the note before the mutex is
                                    // released.
                                    cashStorage.addCash(unit);
                                    notifyCash(unit);
                                    log.info("Bill stacked " + unit);
                                    unlock();
                                    break;
                                case 234:
                                    log.info("Safe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    unlock();
                                    break;
                                case 233:
                                    log.info("Unsafe jam");
                                    notifyStatus(ValidatorStatus.JammInHead);
                                    unlock();
                                    break;
                                case 231:
                                    // A full stacker releases any held note lock before the status
                                    // goes out.
                                    unlock();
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
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    // The locked flag keeps this from releasing a mutex that this driver never
                    // took.
                    unlock();
                    log.error(ex, ex);
                    // localEnabled is left as it is here because init resets it to false after
                    // disabling the device, so the enable flag is sent again on the next pass.
                    nvApi = null;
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

    // takes the mutex only once per note, however often the read state repeats
    private void lock() throws InterruptedException {
        if (!locked) {
            // mutex.lock may block. If it throws InterruptedException, locked stays false, so the
            // unlock in run's catch releases nothing.
            mutex.lock();
            locked = true;
        }
    }

    /**
     * mutex.unlock() is called only while the flag is set. Clearing the flag lets the next insert
     * lock again.
     */
    private void unlock() {
        if (locked) {
            mutex.unlock();
            locked = false;
        }
    }

    private void init() throws IOException, eSSPException, SSPException {
        log.info("Open port");
        // Serial, firmware and unit type are queried through SSPApi first. Then a separate
        // SSPLayer with a Crc16 checker is built on the same port for all Nv200Api traffic.
        api.open();
        log.info("Sync: " + m.get(api.sync()));
        log.info("Serial: " + api.getSerial());
        log.info("Firmware: " + api.getFirmware());
        log.info("Unit type: " + api.getUnitType());
        SSPLayer el = new SSPLayer(port, new Crc16(), log);
        nvApi = new Nv200Api(el, 0, 6, log);
        // The device starts disabled with inhibits set to 0, and localEnabled is set to match.
        nvApi.disable();
        nvApi.setChannelInhibits(0x0);
        localEnabled = false;
        log.info("Get device setup:");
        
        // get depends on this banknote table, so no credit or read byte can be resolved before
        // this call succeeds.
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
        // Channel 1 maps to banknotes[0]. A channel of 0, or one above the table length, throws
        // ArrayIndexOutOfBoundsException, which run handles as a link error.
        Banknote bn = setup.getBanknotes()[channel - 1];
        log.info("Banknote: " + bn);
        // The nominal becomes a double Sum, so a nominal of 50 looks up the unit for 50.0.
        return CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(1.0 * bn.getNominal()));
    }
}
