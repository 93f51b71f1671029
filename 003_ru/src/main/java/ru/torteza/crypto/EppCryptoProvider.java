/*
 * Sends crypto operations to a hardware device's crypto API for one key tag, with a lock
 * serializing access between threads. open takes the lock and fetches the API object if none is
 * held; close releases that object and unlocks. Between the two, setWorkingKey, encrypt, decrypt
 * and both mac methods go through the API and throw IllegalStateException when it is absent. The
 * KCV getters skip this session and query the device directly, and setting a master key is not
 * supported.
 */
package ru.torteza.crypto;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.epp.DesCrypto;
import ru.torteza.hdw.dev.epp.EncryptMode;
import ru.torteza.hdw.dev.epp.EppCrypto;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;

public class EppCryptoProvider implements CryptoProvider, EncryptCryptoProvider, MacCryptoProvider {

    /**
     * Reentrant, so the same thread may call open again, but each open needs its own close on that
     * same thread; the first close in a nested pair already releases the API while the lock is
     * still held once.
     */
    private final Lock lock;
    private EppCrypto api = null;
    private final EppDevice prov;
    private final KeyTag keyTag;
    private final Logger log;

    public EppCryptoProvider(EppDevice prov, KeyTag keyTag, Logger log) {
        this.prov = prov;
        this.keyTag = keyTag;
        this.lock = new ReentrantLock();
        this.log = log;
    }

    @Override
    public void open() throws Exception {
        log.debug("Try to lock device");
        // Blocks until another thread's close; the API is fetched only after the lock is held, so
        // one thread at a time fetches it.
        lock.lock();
        if (api == null) {
            api = prov.getCrypto();
        }
        log.debug("Device locked");
    }

    @Override
    public void close() throws Exception {
        log.debug("Try to release device");
        try {
            if (api != null) {
                api.release();
                // Cleared only after release succeeds; if release throws, the field keeps the old
                // object.
                api = null;
            }
        } finally {
            // In finally so the lock is freed even when release fails; unlock throws
            // IllegalMonitorStateException if this thread does not hold the lock.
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
            // Goes through the device rather than the API, so it works without open;
            // KeyNotFoundException is replaced by a plain Exception naming the tag, without the
            // original as its cause.
            return prov.getKcv(2, keyTag);
        } catch (KeyNotFoundException ex) {
            throw new Exception("Work key not found:" + keyTag);
        }
    }

    @Override
    public byte[] getMasterKeyKCV() throws IOException, Exception {
        try {
            return prov.getKcv(1, keyTag);
        } catch (KeyNotFoundException ex) {
            throw new Exception("Master key not found:" + keyTag);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        checkApi();
        // Works on a local copy of the field for the rest of the call.
        EppCrypto api = this.api;
        EncryptMode mode = EncryptMode.Ecb;
        return api.encryptBlock(DesCrypto.padToBlock(data, 8));
    }

    @Override
    public byte[] mac(byte[] data) throws Exception {
        checkApi();
        // The padded block and its own length are passed, so the MAC covers the padding as well.
        byte[] block = DesCrypto.padToBlock(data, 8);
        return api.mac(block, block.length);
    }

    @Override
    public byte[] mac(MacMode mode, byte[] data) throws Exception {
        checkApi();
        byte[] mac;
        switch (mode) {
            case ANSI_X9_9:
                // Each mode maps to the device's mode of the same name, and the input is padded to
                // 8-byte blocks in every case.
                mac = api.calculateMac(ru.torteza.hdw.dev.epp.MacMode.X9_9,
                        DesCrypto.padToBlock(data, 8));
                break;
            case ANSI_X9_19:
                mac = api.calculateMac(ru.torteza.hdw.dev.epp.MacMode.X9_19,
                        DesCrypto.padToBlock(data, 8));
                break;
            case ISO_9797Alg1:
                mac = api.calculateMac(ru.torteza.hdw.dev.epp.MacMode.ISO_9797Alg1,
                        DesCrypto.padToBlock(data, 8));
                break;
            default:
                throw new Exception("Unknown mac mode:" + mode);
        }
        return mac;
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
        EppCrypto api = this.api;
        EncryptMode mode = EncryptMode.Ecb;
        // Data goes to the device in ECB mode as it is, without padding.
        return api.decrypt(mode, data);
    }

    private void checkApi() {
        if (api == null) {
            throw new IllegalStateException("Crypto api is null");
        }
    }
}
