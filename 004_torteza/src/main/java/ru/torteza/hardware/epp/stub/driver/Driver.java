/*
 * Stub driver for an EPP device that does its cryptography in software with DES keys read as hex
 * from the properties file named by the system property epp.stub.keys.path. getKcv and
 * DriverCryptoApi use the in-memory key arrays, and loadWorkKey replaces a work key both in memory
 * and in the file. connect waits for the StubApp to become ready and initialised, hides it, then
 * reports the device running, after which poll publishes a fixed state every 200 ms. _changeMode
 * stops the previous handler thread before starting an FX handler for the new entry mode.
 */
package ru.torteza.hardware.epp.stub.driver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.crypto.DesHelper;
import ru.torteza.hardware.epp.stub.driver.handler.FXKeyPressHandler;
import ru.torteza.hardware.epp.stub.driver.handler.FXPinblockHandler;
import ru.torteza.hardware.epp.stub.driver.handler.FXPlainPinHandler;
import ru.torteza.hardware.epp.stub.driver.handler.Handler;
import ru.torteza.hardware.epp.stub.driver.handler.StubApp;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.epp.EppCrypto;
import ru.torteza.hdw.dev.epp.CryptoException;
import ru.torteza.hdw.dev.epp.CryptoUtils;
import ru.torteza.hdw.dev.epp.EncryptMode;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.EppDeviceState;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.MacMode;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.hdw.dev.epp.ListenerHolder;
import ru.torteza.hdw.dev.epp.EppResource;
import ru.torteza.hdw.dev.epp.UidStore;
import ru.torteza.hdw.dev.epp.control.ExclusiveControl;
import ru.torteza.hdw.dev.epp.control.EppDriver;
import ru.torteza.hdw.dev.epp.control.ExclusiveLeaseImpl;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.utils.PropertiesStorage;
import ru.torteza.utils.PropertiesStorageImpl;
import ru.torteza.utils.ByteUtils;

public class Driver extends EppDriver {

    /**
     * Property names in the keys file; because the MAC work key name is "MAC", loadWorkKey writes
     * its cryptogram under "MACCrypto".
     */
    private static final String PIN_MASTER_KEY = "PMK", MAC_MASTER_KEY = "MMK", ENC_MASTER_KEY = "EMK",
            PIN_WORK_KEY = "PWK", MAC_WORK_KEY = "MAC", ENC_WORK_KEY = "EWK", DEFAULT_KEY = "";

    private EppOptions2 eppOptions;
    private Logger log;
    private UidStore store;
    /**
     * Last mode applied by _changeMode; it starts at 0, so a first request for mode 0 does
     * nothing.
     */
    private int lastDeviceMode = 0;
    private Handler handler;
    /**
     * Thread running the current handler, replaced on each mode change.
     */
    private Thread modeRunner;


    /**
     * Backing store for the keys file: loadWorkKey reads master keys from it and writes new work
     * keys back.
     */
    PropertiesStorage stor;

    /**
     * One key array per property name above; getKcv, encrypt and decrypt pick single DES for
     * 8-byte keys and triple DES for any other length.
     */
    byte[] pinM = null
            , pinW = null
            , macM = null
            , macW = null
            , encM = null
            , encW = null;
    private StubApp stubApp;

    public Driver(SerialPort port, UidStore store, EppOptions2 options, Logger log) throws Exception {
        // Device type 8 is the same value connect passes to each DeviceState.
        super(new DeviceId((short) 8, "stub", (short) 0), port, org.slf4j.LoggerFactory.getLogger(log.getName()), store, options);
        if (options == null) throw new NullPointerException("KeyModeOptions");
        if (log == null) throw new NullPointerException("Logger");

        // new File throws NullPointerException when this property is unset, so it must be defined
        // before construction.
        String filename = System.getProperty("epp.stub.keys.path");
        File propFile = new File(filename);

        try {
            stor = new PropertiesStorageImpl(propFile);
        } catch (IOException ex) {
            // An unreadable keys file surfaces as an unchecked NullPointerException carrying this
            // message.
            throw new NullPointerException("epp-stub-device prop file not found");
        }
        Properties p = stor.getProperties();

        // Missing properties fall back to DEFAULT_KEY instead of null.
        pinM = ByteUtils.convertFromHex(p.getProperty(PIN_MASTER_KEY, DEFAULT_KEY));
        pinW = ByteUtils.convertFromHex(p.getProperty(PIN_WORK_KEY, DEFAULT_KEY));

        macM = ByteUtils.convertFromHex(p.getProperty(MAC_MASTER_KEY, DEFAULT_KEY));
        macW = ByteUtils.convertFromHex(p.getProperty(MAC_WORK_KEY, DEFAULT_KEY));

        encM = ByteUtils.convertFromHex(p.getProperty(ENC_MASTER_KEY, DEFAULT_KEY));
        encW = ByteUtils.convertFromHex(p.getProperty(ENC_WORK_KEY, DEFAULT_KEY));


        this.port = port;
        this.eppOptions = options;
        this.log = log;
        this.store = store;
        // StubApp is only created here; connect initialises it later.
        stubApp = new StubApp();
    }

    @Override
    public synchronized EppResource startPinEntry(PinRequest pr) {
        log.info("Select pinblock mode");
        // The base implementation runs first; the returned lease wraps this driver and only adds a
        // log line on release.
        super.startPinEntry(pr);
        return new DriverPinBlockApi(this);
    }


    @Override
    public synchronized EppCrypto getCrypto() {
        log.info("Select crypto mode");
        // The caller receives a DriverCryptoApi, whose methods compute results in software from
        // the current key fields.
        super.getCrypto();
        return new DriverCryptoApi(this);
    }

    @Override
    public synchronized EppResource startMessageEntry(ListenerHolder opr) {
        log.info("Select open pin mode");
        super.startMessageEntry(opr);
        return new DriverPlainPinApi(this);
    }


    /**
     * Обновление состояния устройства.
     */
    private void checkState() throws IOException {
        // Mode is always 0, so every poll publishes the same EppDeviceState.
        short mode = (short) 0x0;

        setState(new EppDeviceState(mode));
    }

    @Override
    protected void connect() throws InterruptedException {
        log.info("Start thread");
        log.info("Thread ID: " + Thread.currentThread().getId());

        log.info("Device type: stub");

        // State code -4 is published while the stub app starts and 0 once it is up, both for
        // device type 8.
        setState(new DeviceState((short) 8, -4));

        // Waits in 50 ms steps; an interrupt only restores the thread's interrupt flag, and the
        // loop keeps waiting until the app reports ready.
        while (!stubApp.isReady()) {
            log.debug("EPP stubApp.isReady(): false");
            try {
                pause(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // initApp is called only after isReady, and the second loop waits for isInited before the
        // app is hidden.
        this.stubApp.initApp();
        while (!stubApp.isInited()) {
            log.debug("EPP stubApp.isInited(): false");
            try {
                pause(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        this.stubApp.hideApp();

        log.info("EPP stub app init");

        setState(new DeviceState((short) 8, 0));
    }

    @Override
    protected void poll() throws IOException, InterruptedException {
                    checkState();

                    // This pause sets the polling rate.
                    pause(200);
    }

    public byte[] getKcv(int area, KeyTag keyTag) throws KeyNotFoundException, IOException {
        try {

            byte[] work = null;
            // Area 1 selects the master keys and area 2 the work keys; any other area or tag
            // leaves work null and ends in KeyNotFoundException.
            switch (area) {
                case 1:
                    switch (keyTag) {
                        case PinKey:
                            work = pinM;
                            break;
                        case MacKey:
                            work = macM;
                            break;
                        case EncryptKey:
                            work = encM;
                            break;
                    }
                    break;
                case 2:
                    switch (keyTag) {
                        case PinKey:
                            work = pinW;
                            break;
                        case MacKey:
                            work = macW;
                            break;
                        case EncryptKey:
                            work = encW;
                            break;
                    }
                    break;
            }
            if (work == null || work.length <= 0) {
                throw new KeyNotFoundException(keyTag.name());
            }
            // 16 zero bytes encrypted with the key; the first 3 bytes are the KCV

            byte[] data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0};
            byte[] res;
            // An 8-byte key uses single DES, any other length triple DES (EDE), both in ECB; for
            // example, a 16-byte PIN work key takes the encryptEdeEcb branch.
            if(work.length ==8){
                res = DesHelper.encryptEcb(CryptoUtils.zeroPadding(data, 8), work);
            } else{
                res = DesHelper.encryptEdeEcb(CryptoUtils.zeroPadding(data, 8), work);
            }

            return Arrays.copyOfRange(res, 0, 3);
        } catch (KeyNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void _changeMode(int mode) throws IOException, InterruptedException {
        synchronized (this) {
            try {

                int currentMode = mode;
                // Requesting the current mode again is a no-op, so a running handler is not
                // restarted.
                if (lastDeviceMode == currentMode) return;

                // The new mode is recorded before the old thread is stopped, so it counts as
                // current even if the join below is interrupted.
                lastDeviceMode = currentMode;


                // The previous runner is interrupted and joined before a new handler is built,
                // unless its interrupted flag is already set, in which case it is neither
                // interrupted again nor awaited.
                if (modeRunner != null && !modeRunner.isInterrupted()) {
                    modeRunner.interrupt();
                    modeRunner.join();
                }
                // Modes 0 and 2 only stop the running handler; 1 builds a key-press handler, 3 a
                // pinblock handler using the PIN work key and the configured complete length, and
                // 4 a plain-PIN handler.
                switch (currentMode) {
                    case 0:
                    case 2:
                        break;
                    case 1:
                        handler = new FXKeyPressHandler(taskWorker,
                                entryListener,
                                log,
                                60,
                                stubApp);
                        break;
                    case 3:
                        handler = new FXPinblockHandler(
                                taskWorker,
                                pinW,
                                pinRequest,
                                eppOptions.getCompleteLength(),
                                60,
                                log,
                                stubApp);
                        break;
                    case 4:
                        handler = new FXPlainPinHandler(
                                taskWorker,
                                listenerHolder,
                                eppOptions.getCompleteLength(),
                                60, log, stubApp);
                        break;
                    default:
                        log.error("Unknown mode: " + currentMode);

                }
                // Each mode other than 0 and 2 starts the current handler on a fresh thread.
                if (currentMode != 0 && currentMode != 2) {
                    log.info(">> ");
                    log.info(">> Handler created, process");
                    modeRunner = new Thread(handler);
                    modeRunner.start();
                }

            } catch (InterruptedException ex) {
                // If the join is interrupted, the flag is restored and no handler thread is
                // started for this mode.
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Pinblock lease whose behaviour is all inherited except a log line on release.
     */
    public class DriverPinBlockApi extends ExclusiveLeaseImpl {

        public DriverPinBlockApi(EppDriver epp) {
            super(epp);
        }


        @Override
        public void release() {
            log.info("Pinblock mode is released");
            super.release();
        }
    }

    /**
     * Plain-PIN lease, likewise adding only a log line on release.
     */
    public class DriverPlainPinApi extends ExclusiveLeaseImpl {

        public DriverPlainPinApi(EppDriver epp) {
            super(epp);
        }


        @Override
        public void release() {
            log.info("Open pin mode is released");
            super.release();
        }
    }


    /**
     * Crypto control that reads the outer driver's work key fields on every call, so a key loaded
     * through loadWorkKey takes effect on the next operation.
     */
    public class DriverCryptoApi extends ExclusiveControl {


        public DriverCryptoApi(EppDriver epp) {
            super(epp);
        }

        @Override
        public boolean isMacModeSupport(MacMode mm) {
            // Support is reported exactly for the three modes handled by mac(MacMode, ...).
            switch (mm) {
                case X9_9:
                case X9_19:
                case ISO_9797Alg1:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public byte[] mac(MacMode mode, byte[] data, int dataMacLength) throws CryptoException {
            byte[] work = macW;

            try {
                switch (mode) {
                    case X9_9:
                        // X9_9 here MACs the whole array; this overload does not use
                        // dataMacLength.
                        return DesHelper.createAnsi99Mac(work, data, 0, data.length);
                    case X9_19:
                        return DesHelper.createAnsi919Mac(work, data);
                    case ISO_9797Alg1:
                        // For ISO_9797Alg1 a 16-byte key goes to createAnsi919MacAlg1, and any
                        // other length to the ANSI 9.9 routine.
                        if(work.length == 16){
                            return DesHelper.createAnsi919MacAlg1(work,data);
                        }else {
                            return DesHelper.createAnsi99Mac(work, data, 0, data.length);
                        }
                }
                // Reached only for a mode not listed above; like any helper failure, it comes back
                // wrapped in CryptoException.
                throw new Exception("Unknown MAC:" + mode);
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }
        }

        @Override
        public byte[] mac(byte[] data, int dataMacLength) throws CryptoException {
            byte[] work = macW;
            try {
                if (work.length <= 0) throw new Exception("No MAC key");
                // With no mode given, key length decides: 16 bytes gives ANSI 9.19 over all data,
                // otherwise ANSI 9.9 over the first dataMacLength bytes.
                if (work.length == 16) {
                    return DesHelper.createAnsi919Mac(work, data);
                } else {
                    return DesHelper.createAnsi99Mac(work, data, 0, dataMacLength);
                }
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }
        }

        @Override
        public byte[] encrypt(EncryptMode mode, byte[] data) throws CryptoException {
            byte[] work = encW;
            try {
                if (work.length <= 0) throw new Exception("No EWK key");
                // An 8-byte key always uses single DES ECB and ignores mode; longer keys use
                // triple DES in CBC when mode is Cbc and in ECB otherwise, after
                // CryptoUtils.zeroPadding with block size 8.
                if (work.length == 8) {
                    return DesHelper.encryptEcb(CryptoUtils.zeroPadding(data, 8), work);
                }else {
                    if (mode == EncryptMode.Cbc) {
                        return DesHelper.encryptEdeCBC(CryptoUtils.zeroPadding(data, 8), work);
                    }
                    return DesHelper.encryptEdeEcb(CryptoUtils.zeroPadding(data, 8), work);

                }
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }

        }

        @Override
        public byte[] decrypt(EncryptMode mode, byte[] data) throws CryptoException {
            byte[] work = encW;
            try {
                if (work.length <= 0) throw new Exception("No EWK key");
                if (work.length == 8) {
                    // Mirrors encrypt, with the same key-length and mode rules.
                    return DesHelper.decryptEcb(CryptoUtils.zeroPadding(data, 8), work);

                }else {
                    if (mode == EncryptMode.Cbc) {
                        return DesHelper.decryptEdeCBC(CryptoUtils.zeroPadding(data, 8), work);
                    }
                    return DesHelper.decryptEdeEcb(CryptoUtils.zeroPadding(data, 8), work);


                }
            } catch (Exception ex) {
                throw new CryptoException(ex);
            }

        }

        private byte[] encrypt(EncryptMode mode, byte[] data, int encMode, KeyTag tag) throws CryptoException {
            if (mode == null) throw new NullPointerException("Mode is not set");
            if (data == null) throw new NullPointerException("Data is not set");
            return new byte[0];
        }

        @Override
        public void loadWorkKey(KeyTag keyTag, byte[] keyCryptogram) throws CryptoException {
            try {
                String masterName = null
                        , workName = null;
                // The tag picks both the master key that unwraps the cryptogram and the property
                // name the work key is saved under.
                switch (keyTag) {
                    case PinKey:
                        masterName = PIN_MASTER_KEY;
                        workName = PIN_WORK_KEY;
                        break;
                    case MacKey:
                        masterName = MAC_MASTER_KEY;
                        workName = MAC_WORK_KEY;
                        break;
                    case EncryptKey:
                        masterName = ENC_MASTER_KEY;
                        workName = ENC_WORK_KEY;
                        break;
                }
                // The master key is read from the stored properties, not from the in-memory master
                // fields, and is applied with triple DES ECB whatever its length.
                byte[] master = ByteUtils.convertFromHex(stor.getProperties().getProperty(masterName));
                byte[] key = DesHelper.decryptEdeEcb(keyCryptogram, master);
                byte[] work = key;

                // The received cryptogram and the decrypted key are both written as hex and
                // persisted before the in-memory field changes, so if store fails the old work key
                // stays in use in memory.
                stor.getProperties().setProperty(workName + "Crypto", ByteUtils.toHexString(keyCryptogram));
                stor.getProperties().setProperty(workName, ByteUtils.toHexString(work));
                stor.store();

                // Only the work key field is replaced, so getKcv for area 2 now reports the new
                // key while the master fields stay as loaded at construction.
                switch (keyTag) {
                    case PinKey:
                        pinW = key;
                        break;
                    case MacKey:
                        macW = key;
                        break;
                    case EncryptKey:
                        encW = key;
                        break;
                }

            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }


        @Override
        public void release() {
            log.info("Crypto mode is released");
            super.release();
        }

    }


}
