/*
 * Sends crypto operations to an encrypted PIN pad device through a CryptoApi session and uses a
 * single key slot, named by keyTag, for all of them. open takes a ReentrantLock and obtains a
 * session from selectCryptoMode if none exists. close releases the session and unlocks, so the
 * device is held exclusively from open to close. Calls that use the session go through checkApi
 * and throw IllegalStateException when it is absent, while both KCV getters query the device
 * directly. Setting a master key is not supported.
 */
package ru.torteza.crypto;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.epp.CryptoApi;
import ru.torteza.hdw.dev.epp.CryptoUtils;
import ru.torteza.hdw.dev.epp.EncryptMode;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;

public class EppCryptoProvider implements CryptoProvider, EncryptCryptoProvider, MacCryptoProvider {
    private final Lock lock;
    private CryptoApi api = null;
    private final EncryptedPinPad prov;
    private final KeyTag keyTag;
    private final Logger log;

    public EppCryptoProvider(EncryptedPinPad prov, KeyTag keyTag, Logger log) {
        this.prov = prov;
        this.keyTag = keyTag;
        lock = new ReentrantLock();
        this.log = log;
    }

    @Override
    public void open() throws Exception {
        log.debug("Try to lock device");
        // Blocks while another thread holds the device between open and close; a thread may
        // reenter, but each open needs its own close to release the lock.
        lock.lock();
        if (api == null) {
            api = prov.selectCryptoMode();
        }
        log.debug("Device locked");
    }

    @Override
    public void close() throws Exception {
        log.debug("Try to release device");
        // Unlocking in finally frees the lock even when release fails. close must run on the
        // thread that called open, or ReentrantLock.unlock throws IllegalMonitorStateException.
        // Clearing api makes the next open select a fresh session.
        try {
            if (api != null) {
                api.release();
                api = null;
            }
        } finally {
            lock.unlock();
        }
        log.debug("Device released");
    }

    @Override
    public void setWorkingKey(byte[] keyCryptogram) throws IOException, Exception {
        checkApi();
        api.loadWorkKey(keyTag, keyCryptogram);
    }

    @Override
    public byte[] getKeyKCV() throws IOException, Exception {
        try {
            // Slot 0 and keyTag identify the key on the device; a missing key becomes a plain
            // Exception that names the tag.
            return prov.getKcv(0, keyTag);
        } catch (KeyNotFoundException keyNotFoundException) {
            throw new Exception("Work key not found:" + keyTag);
        }
    }

    @Override
    public byte[] getMasterKeyKCV() throws IOException, Exception {
        try {
            // Queries the same slot and tag as getKeyKCV; only the error message differs.
            return prov.getKcv(0, keyTag);
        } catch (KeyNotFoundException keyNotFoundException) {
            throw new Exception("Master key not found:" + keyTag);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        checkApi();
        // Padding to 8-byte blocks happens here, before ECB on the device; decrypt passes its data
        // through unchanged.
        data = CryptoUtils.zeroPadding(data, 8);
        return api.encrypt(EncryptMode.Ecb, data);
    }

    @Override
    public byte[] mac(byte[] data) throws Exception {
        checkApi();
        return api.mac(CryptoUtils.zeroPadding(data, 8), 0);
    }

    @Override
    public byte[] mac(MacMode mode, byte[] data) throws Exception {
        checkApi();
        switch (mode){
            case ANSI_X9_9 :
                // Each MacMode value maps to the device's own MacMode enum, and the data is padded
                // the same way for all three.
                return api.mac(ru.torteza.hdw.dev.epp.MacMode.X9_9, CryptoUtils.zeroPadding(data, 8), 0);
            case ANSI_X9_19 :
                return api.mac(ru.torteza.hdw.dev.epp.MacMode.X9_19, CryptoUtils.zeroPadding(data, 8), 0);
            case ISO_9797Alg1 :
                return api.mac(ru.torteza.hdw.dev.epp.MacMode.ISO_9797Alg1, CryptoUtils.zeroPadding(data, 8), 0);
            default :
                throw new Exception("Unknown mac mode:"+mode);
        }
    }

    @Override
    public void setMasterKey(byte[] key) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setMasterKey(byte[] key1, byte[] key2) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        checkApi();
        return api.decrypt(null, data);
    }

    private void checkApi() {
        if (api == null) {
            throw new IllegalStateException("Crypto api is null");
        }
    }
}
